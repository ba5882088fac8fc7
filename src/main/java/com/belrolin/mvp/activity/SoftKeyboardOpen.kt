/*
 * Listener for the soft keyboard opening that ignores the event and its height.
 */
package com.belrolin.mvp.activity

import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener

internal object SoftKeyboardOpen : OnSoftKeyboardOpenListener {
    override fun onKeyboardOpen(keyBoardHeight: Int) {
    }
}
