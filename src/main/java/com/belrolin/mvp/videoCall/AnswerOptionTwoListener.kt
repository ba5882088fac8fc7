package com.belrolin.mvp.videoCall

import android.content.Intent
import android.view.View

class AnswerOptionTwoListener(private val task: ItemAnsweredRunnable, private val intent: Intent) : View.OnClickListener{
    /**
     * Sends the same chat intent with a "call back" preset reply.
     */
    override fun onClick(v: View?) {
        task.activity.startChatActivity(
            intent,
            "I'll call you right back."
        )
    }

}
