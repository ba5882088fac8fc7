/*
 * Resends a stored message over the socket 500 ms later; only text messages go out, by the thread
 * or plain send path chosen by isThreadMessage.
 */
package com.belrolin.mvp.activity

import android.os.Handler

import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.socket.SocketConnection

import org.json.JSONObject

class SendUnsentMessageRunnable(private val messageObj: Message, private val messageJson: JSONObject) : Runnable {

    override fun run() {
        // Handler() binds to the calling thread's Looper, so run must execute on a thread that has
        // one.
        Handler().postDelayed({
            if (messageObj.messageType == FuguAppConstant.TEXT_MESSAGE) {
                if (messageObj.isThreadMessage!!) {
                    SocketConnection.sendThreadMessage(messageJson)
                } else {
                    SocketConnection.sendMessage(messageJson)
                }
            }
        }, 500)
    }
}
