/*
 * Listener for the emoji popup being shown that ignores the event.
 */
package com.belrolin.mvp.activity

import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener

internal object EmojiPopupShown : OnEmojiPopupShownListener {
    override fun onEmojiPopupShown() {
    }
}
