/*
 * Listener for the soft keyboard closing that ignores the event.
 */
package com.belrolin.mvp.activity

import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener

internal object SoftKeyboardClose : OnSoftKeyboardCloseListener {
    override fun onKeyboardClose() {
    }
}
