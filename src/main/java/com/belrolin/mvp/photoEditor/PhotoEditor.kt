package com.belrolin.mvp.photoEditor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream

/** Puts texts over an image shown in [frame] and renders the result to a bitmap. */
class PhotoEditor(private val frame: FrameLayout) {
    private val texts = ArrayList<TextView>()

    fun addText(text: String, colorCode: Int) {
        val textView = TextView(frame.context)
        textView.text = text
        textView.setTextColor(colorCode)
        textView.textSize = 24f
        textView.gravity = Gravity.CENTER
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        params.topMargin = texts.size * 80
        frame.addView(textView, params)
        texts.add(textView)
    }

    fun hasTexts() = texts.isNotEmpty()

    fun clearAllViews() {
        for (textView in texts) frame.removeView(textView)
        texts.clear()
    }

    /** [file] with the texts drawn in, saved as a new JPEG in [dir]; [file] itself when there are none. */
    fun withTexts(file: File, dir: File): File {
        if (!hasTexts()) return file
        val edited = File(dir, "edited_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(edited).use { saveBitmap().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return edited
    }

    /** The image with its texts, as drawn on screen. */
    fun saveBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(frame.width.coerceAtLeast(1), frame.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(bitmap))
        return bitmap
    }
}
