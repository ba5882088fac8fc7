/*
 * Emoji popup keyboard-close listener; closing the keyboard triggers no action.
 */
package com.belrolin.mvp.activity

import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener

internal object EmojiPopupKeyboardCloseListener : OnSoftKeyboardCloseListener {
    override fun onKeyboardClose() {}
}
