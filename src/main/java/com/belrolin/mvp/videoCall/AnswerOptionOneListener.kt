/*
 * Click handler that opens the chat through the shared activity, passing the prepared intent and
 * the fixed reply "Can't talk now. What's up?".
 */
package com.belrolin.mvp.videoCall

import android.content.Intent
import android.view.View

class AnswerOptionOneListener(private val task: ItemAnsweredRunnable, private val intent: Intent) : View.OnClickListener{
    override fun onClick(v: View?) {
        task.activity.startChatActivity(
            intent,
            "Can't talk now. What's up?"
        )

    }

}
