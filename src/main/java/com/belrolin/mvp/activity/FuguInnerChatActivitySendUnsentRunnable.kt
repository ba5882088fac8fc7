/*
 * Runnable that schedules a delayed socket send of a thread message, limited to text messages.
 */
package com.belrolin.mvp.activity

import android.os.Handler
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.socket.SocketConnection
import org.json.JSONObject

class FuguInnerChatActivitySendUnsentRunnable constructor(private val messageObj: Message,
                                                          private val messageJson: JSONObject) : Runnable {

    override fun run() {
        // Handler() binds to the calling thread's Looper, so run() must execute on a thread that
        // has one. The send happens 500 ms later, and non-text messages are dropped.
        Handler().postDelayed({
            if (messageObj.messageType == FuguAppConstant.TEXT_MESSAGE) {
                SocketConnection.sendThreadMessage(messageJson)
            }
        }, 500L)
    }
}
