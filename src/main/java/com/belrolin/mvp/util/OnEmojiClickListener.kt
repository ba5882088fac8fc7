package com.belrolin.mvp.util

// The emoji keyboard (vanniktech's EmojiPopup) calls its own click listener with its own emoji view.
typealias OnEmojiClickListener = com.vanniktech.emoji.listeners.OnEmojiClickListener
typealias EmojiImageView = com.vanniktech.emoji.EmojiImageView
