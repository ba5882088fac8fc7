/*
 * Draws three dots whose sizes follow a phase that runs from 0 to 3 every 900 ms. The animator
 * runs only while the view is attached and visible.
 */
package com.belrolin.mvp.utils.beatAnimation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

// Loading indicator: three dots beating in turn while visible.
class AVLoadingIndicatorViewFugu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private var phase = 0f
    private val animator = ValueAnimator.ofFloat(0f, 3f).apply {
        duration = 900
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        // The radius lets three dots fit across the width and one fit the height. A 120x30 view
        // gets r = min(20, 15) = 15.
        val r = Math.min(width / 6f, height / 2f)
        for (i in 0 until 3) {
            // A dot peaks when the phase reaches its centre, i + 0.5, and shrinks linearly to half
            // size one unit away. At phase 1.5, dot 1 is full size and dots 0 and 2 are half.
            val beat = 1f - Math.min(1f, Math.abs(phase - i - 0.5f))
            canvas.drawCircle(r + i * 2 * r, height / 2f, r * (0.5f + 0.5f * beat), paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == VISIBLE) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Hiding the view cancels the animator, which stops the per-frame invalidate calls.
        if (visibility == VISIBLE && isAttachedToWindow) animator.start() else animator.cancel()
    }
}
