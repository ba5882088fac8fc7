/*
 * Click handler that opens the chat through the shared activity with the prepared intent and an
 * empty message.
 */
package com.belrolin.mvp.videoCall

import android.content.Intent
import android.view.View

class CustomActionListener(private val task: ItemAnsweredRunnable, private val intent: Intent) : View.OnClickListener{
    override fun onClick(v: View?) {
        task.activity.startChatActivity(
            intent,
            ""
        )

    }
}
