/*
 * UnderlineSpan subclass that turns off underlining when drawing, so spanned text looks plain.
 */
package com.belrolin.mvp.adapter

import android.text.TextPaint
import android.text.style.UnderlineSpan

class MessageAdapterManipulateAndSetText : UnderlineSpan() {
    override fun updateDrawState(tp: TextPaint) {
        tp.isUnderlineText = false
    }
}
