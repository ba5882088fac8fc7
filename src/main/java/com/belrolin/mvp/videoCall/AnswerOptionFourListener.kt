/*
 * Click handler that opens the chat through the shared activity, passing the prepared intent and
 * the fixed reply "Can't talk now. Call me later?".
 */
package com.belrolin.mvp.videoCall

import android.content.Intent
import android.view.View

class AnswerOptionFourListener(private val task: ItemAnsweredRunnable, private val intent: Intent) : View.OnClickListener{
    override fun onClick(v: View?) {
        task.activity.startChatActivity(
            intent,
            "Can't talk now. Call me later?"
        )

    }

}
