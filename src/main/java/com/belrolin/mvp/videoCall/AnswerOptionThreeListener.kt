package com.belrolin.mvp.videoCall

import android.content.Intent
import android.view.View

class AnswerOptionThreeListener(private val task: ItemAnsweredRunnable, private val intent: Intent) : View.OnClickListener{
    /**
     * Shares the same chat intent as the other options; only the reply text differs.
     */
    override fun onClick(v: View?) {
        task.activity.startChatActivity(
            intent,
            "I'll call you later."
        )

    }

}
