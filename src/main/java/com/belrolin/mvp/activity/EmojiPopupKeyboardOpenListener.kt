/*
 * Emoji popup keyboard-open listener; the reported keyboard height is ignored entirely.
 */
package com.belrolin.mvp.activity

import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener

internal object EmojiPopupKeyboardOpenListener : OnSoftKeyboardOpenListener {
    override fun onKeyboardOpen(keyBoardHeight: Int) {}

}
