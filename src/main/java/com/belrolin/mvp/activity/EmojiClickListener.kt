/*
 * A singleton emoji click listener whose callback ignores every click.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.util.EmojiImageView
import com.belrolin.mvp.util.OnEmojiClickListener
import com.vanniktech.emoji.emoji.Emoji

  object EmojiClickListener : OnEmojiClickListener {

     override fun onEmojiClick(view: EmojiImageView, emoji: Emoji) {

    }
}
