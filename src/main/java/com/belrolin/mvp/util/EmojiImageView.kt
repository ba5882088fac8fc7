package com.belrolin.mvp.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.vanniktech.emoji.emoji.Emoji

// One emoji of a picker; a tap goes to the OnEmojiClickListener.
class EmojiImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    private var listener: OnEmojiClickListener? = null

    fun setEmoji(emoji: Emoji) {
        setImageDrawable(emoji.getDrawable(context))
        contentDescription = emoji.unicode
        setOnClickListener { listener?.onEmojiClick(this, emoji) }
    }

    fun setOnEmojiClickListener(listener: OnEmojiClickListener?) {
        this.listener = listener
    }
}
