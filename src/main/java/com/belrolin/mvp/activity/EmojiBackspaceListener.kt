/*
 * A singleton backspace listener for the emoji keyboard that does nothing.
 */
package com.belrolin.mvp.activity

import android.view.View

import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener

 object EmojiBackspaceListener : OnEmojiBackspaceClickListener {

    override fun onEmojiBackspaceClick(view: View?) {

    }
}
