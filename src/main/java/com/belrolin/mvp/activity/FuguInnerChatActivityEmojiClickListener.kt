/*
 * Shared singleton emoji click listener with an empty handler, so tapping an emoji image view
 * triggers no action.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.util.EmojiImageView
import com.belrolin.mvp.util.OnEmojiClickListener
import com.vanniktech.emoji.emoji.Emoji

object FuguInnerChatActivityEmojiClickListener : OnEmojiClickListener {

    override fun onEmojiClick(emojiImageView: EmojiImageView, emoji: Emoji) {

    }
}
