/*
 * Animator listener that, when a reveal animation ends, dismisses the dialog and makes the layout
 * invisible, so it still takes up layout space. The dialog must be non-null or the !! throws.
 */
package com.belrolin.mvp.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout

class FuguInnerChatActivityRevealListener constructor(private val dialog: Dialog?, private val view: LinearLayout) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        dialog!!.dismiss()
        view.visibility = View.INVISIBLE
    }
}
