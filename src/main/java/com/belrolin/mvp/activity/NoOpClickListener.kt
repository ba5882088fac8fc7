/*
 * A shared click listener whose onClick ignores every click.
 */
package com.belrolin.mvp.activity

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}
}
