package com.belrolin.mvp.util

import com.vanniktech.emoji.emoji.Emoji

interface OnEmojiClickListener {
    fun onEmojiClick(emojiImageView: EmojiImageView, emoji: Emoji)
}
