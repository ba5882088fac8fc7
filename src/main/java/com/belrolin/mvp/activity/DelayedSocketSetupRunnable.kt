/*
 * Waits one second, then re-registers the chat's socket listeners and tells PushReceiver which
 * channel id to use.
 */
package com.belrolin.mvp.activity

import android.os.Handler

import com.belrolin.mvp.pushNotification.PushReceiver

internal class DelayedSocketSetupRunnable(private val chatActivity: ChatActivity) : Runnable {
    override fun run() {
        Handler().postDelayed(object : Runnable {
            override fun run() {

                chatActivity.setUpSocketListeners("Resume chat")
                if (!chatActivity.isSearchedMessage) {
                    PushReceiver.PushChannel.setPushChannelId(chatActivity.channelId)
                } else {
                    // Used instead of channelId when isSearchedMessage is set.
                    PushReceiver.PushChannel.setPushChannelId(-2L)
                }
            }
        }, 1000)
    }
}
