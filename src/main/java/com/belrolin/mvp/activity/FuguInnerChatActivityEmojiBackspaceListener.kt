/*
 * Singleton backspace listener for the emoji keyboard whose callback deliberately does nothing.
 */
package com.belrolin.mvp.activity

import android.view.View
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener

object FuguInnerChatActivityEmojiBackspaceListener : OnEmojiBackspaceClickListener {

    override fun onEmojiBackspaceClick(v: View) {

    }
}
