package com.belrolin.mvp.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

// A screen's root layout that reports the soft keyboard opening (the layout shrinks by more than
// 15 % of the screen height) and closing.
class CustomLinear @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var listener: OnKeyboardOpened? = null

    fun setOnKeyboardOpenedListener(listener: OnKeyboardOpened?) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldh > 0 && w == oldw && Math.abs(h - oldh) > resources.displayMetrics.heightPixels * 0.15) {
            listener?.onKeyBoardStateChanged(h < oldh)
        }
    }

    interface OnKeyboardOpened {
        fun onKeyBoardStateChanged(isOpen: Boolean): Boolean
    }
}
