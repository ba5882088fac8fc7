/*
 * An UnderlineSpan that turns underlining off for the text it covers.
 */
package com.belrolin.mvp.adapter

import android.text.TextPaint
import android.text.style.UnderlineSpan

class NoUnderlineSpan : UnderlineSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
