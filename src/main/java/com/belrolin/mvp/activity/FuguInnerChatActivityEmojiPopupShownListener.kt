/*
 * Singleton listener that ignores the emoji popup being shown.
 */
package com.belrolin.mvp.activity

import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener

object FuguInnerChatActivityEmojiPopupShownListener : OnEmojiPopupShownListener {

    override fun onEmojiPopupShown() {

    }
}
