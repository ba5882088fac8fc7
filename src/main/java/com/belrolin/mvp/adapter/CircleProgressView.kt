/*
 * Draws a filled disc, a full background ring and a progress arc. Setting progress clamps the
 * value and redraws, and onDraw rebuilds the geometry from the current size on each pass.
 */
package com.belrolin.mvp.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Ring showing a transfer's progress (0-100). The rows set textSize to 0, and the ring draws no text. */
class CircleProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var progress = 0
        set(value) {
            // Out-of-range values are clamped, so 130 draws a full ring and -5 draws none.
            field = value.coerceIn(0, 100)
            invalidate()
        }
    var textSize = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        val stroke = width / 10f
        oval.set(stroke, stroke, width - stroke, height - stroke)
        paint.style = Paint.Style.FILL
        paint.color = 0x88000000.toInt()
        canvas.drawOval(oval, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = 0x55FFFFFF
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = 0xFF4FC3F7.toInt()
        // The arc starts at the top (-90 degrees) and sweeps 3.6 degrees per percent, so 25 fills
        // a quarter clockwise.
        canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
    }
}
