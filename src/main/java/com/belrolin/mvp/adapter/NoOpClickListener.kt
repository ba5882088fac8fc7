/*
 * A single View.OnClickListener object whose onClick ignores every click.
 */
package com.belrolin.mvp.adapter

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
