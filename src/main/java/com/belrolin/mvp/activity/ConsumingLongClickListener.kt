/*
 * Returns true to mark every long click as consumed, so no other long-click handling runs.
 */
package com.belrolin.mvp.activity

import android.view.View

object ConsumingLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        return true
    }
}
