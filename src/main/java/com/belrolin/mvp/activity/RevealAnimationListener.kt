/*
 * When a reveal animation ends, dismisses the dialog if one was given and hides the layout while
 * keeping its space.
 */
package com.belrolin.mvp.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout

internal class RevealAnimationListener(private val dialog: Dialog?, private val linLayout: LinearLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        dialog?.dismiss()
        linLayout.visibility = View.INVISIBLE
    }
}
