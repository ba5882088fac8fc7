/*
 * Sends one queued message over the socket after a 500 ms delay, using a Handler tied to the
 * calling thread's Looper. Only text messages are sent, through the thread or plain channel
 * according to isThreadMessage.
 */
package com.belrolin.mvp.activity

import android.os.Handler
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.socket.SocketConnection
import org.json.JSONObject

class UnsentMessageSender(private val messageObj: Message, private val messageJson: JSONObject) : Runnable {

    override fun run() {
        Handler().postDelayed(Runnable {
            if (messageObj.messageType == FuguAppConstant.TEXT_MESSAGE) {
                if (messageObj.isThreadMessage) {
                    SocketConnection.sendThreadMessage(messageJson)
                } else {
                    SocketConnection.sendMessage(messageJson)
                }
            }
        }, 500)
    }
}
