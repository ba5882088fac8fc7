/*
 * Kotlin extension helpers for view animation and touch bounds: one attaches optional start and
 * end lambdas to a ViewPropertyAnimator as its listener, and the other reads a view's hit
 * rectangle.
 */
package com.belrolin.mvp.imageDisplay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.View
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.setAnimatorListener(
        onAnimationEnd: ((animator: Animator?) -> Unit)? = null,
        onAnimationStart: ((animator: Animator?) -> Unit)? = null
): ViewPropertyAnimator {
    return setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            onAnimationEnd?.invoke(animation)
        }

        override fun onAnimationStart(animation: Animator?) {
            onAnimationStart?.invoke(animation)
        }
    })
}

/**
 * A null view yields a new, unfilled Rect.
 */
val View?.hitRect: Rect
    get() = Rect().also { this?.getHitRect(it) }
