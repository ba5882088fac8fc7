/*
 * Sends the message JSON over the socket half a second after run is called, but only if
 * messageType is TEXT_MESSAGE. Other types are not sent.
 */
package com.belrolin.mvp.activity

import android.os.Handler

import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.socket.SocketConnection

import org.json.JSONObject

internal class SendFirstUnsentMessageRunnable(private val messageObj: Message, private val messageJson: JSONObject) : Runnable {

    override fun run() {
        Handler().postDelayed({
            if (messageObj.messageType == FuguAppConstant.TEXT_MESSAGE) {
                SocketConnection.sendMessage(messageJson)
            }
        }, 500)
    }
}
