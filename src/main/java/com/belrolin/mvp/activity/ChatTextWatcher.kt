/*
 * Reacts to each edit of the chat input by toggling the send button, filtering bot actions and
 * sending typing notifications over SocketConnection. Two CountDownTimers kept on the activity
 * share the activity.isTyping flag. An 800 ms timer limits how often startTyping is sent. A 3000
 * ms timer, restarted on every edit, sends stopTyping once edits pause.
 */
package com.belrolin.mvp.activity

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View.GONE
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.util.GeneralFunctions
import java.util.Timer

class ChatTextWatcher(private val activity: ChatActivity) : TextWatcher {

    override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
    ) {
    }

    override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
    ) {

        // All work is posted to the UI thread because it touches views and creates
        // CountDownTimers, which need a Looper thread.
        activity.runOnUiThread {
            val timer = Timer()
            val len = s?.length!!
            if (len > 0) {
                activity.ivSend.isClickable = true
                activity.ivSend.alpha = 1f

                // Bot action filtering runs only when chatType is 7 and the text starts with "/".
                // For example, "/he" triggers it and "he" does not.
                if (activity.chatType == 7 && s!!.subSequence(0, 1).toString() == "/") {
                    activity.startFilteringBotActions(s.toString())
                }
            } else {
                activity.ivSend.isClickable = false
                activity.ivSend.alpha = .5f
                if (activity.chatType == 7) {
                    activity.rvBotActions?.visibility = GONE
                }
            }

            // A null startTypingTimer means no start cycle is running. In that case isTyping is
            // set to 1, and startTyping is sent at once only if the channel id is non-negative,
            // the input is non-empty and no message is being edited.
            if (activity.startTypingTimer == null) {
                // Throttle start-typing events to one per 800 ms
                activity.isTyping = 1
                if (activity.channelId > -1 && activity.etMessage.text.toString().isEmpty().not() && activity.isMessageInEditMode().not()) {
                    val socketObject = GeneralFunctions().getTypingObject(
                            activity.userName, activity.userId, activity.channelId
                    )
                    SocketConnection.startTyping(socketObject)
                }
                activity.startTypingTimer = object : CountDownTimer(800, 800) {
                    override fun onTick(millisUntilFinished: Long) {}
                    // After 800 ms, unless the stop timer has already set isTyping to 2,
                    // startTyping is sent again under the same conditions. The timer is then
                    // cleared so the next edit begins a fresh cycle.
                    override fun onFinish() {
                        if (activity.isTyping != 2) {
                            activity.isTyping = 1
                            if (activity.channelId > -1 && activity.etMessage.text.toString()
                                            .isEmpty().not() && activity.isMessageInEditMode()
                                            .not()
                            ) {
                                val socketObject1 = GeneralFunctions().getTypingObject(
                                        activity.userName, activity.userId, activity.channelId
                                )
                                SocketConnection.startTyping(socketObject1)
                            }
                            activity.startTypingTimer = null
                        }
                    }
                }
                        .start()
            }

            // Cancelling and replacing the 3000 ms timer on every edit means stopTyping fires only
            // after three seconds without edits. For example, edits at 0 s and 2 s send it near 5
            // s, and isTyping becomes 2.
            activity.typingTimer?.cancel()
            activity.typingTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    if (activity.isTyping == 1) {
                        activity.isTyping = 2
                        if (activity.channelId > -1 && activity.isMessageInEditMode()
                                        .not()
                        ) {
                            val socketObject = GeneralFunctions().getTypingObject(
                                    activity.userName, activity.userId, activity.channelId
                            )
                            SocketConnection.stopTyping(socketObject)
                        }
                    }
                }
            }
                    .start()
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
