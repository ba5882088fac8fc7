/*
 * Loads the channel's unsent draft into the shared reference, and the saved bot action when
 * chatType is 7, then restores the text on the UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase
import kotlin.jvm.internal.Ref

class FetchIntentDataRunnable(val activity: ChatActivity, val message: Ref.ObjectRef<String?>): Runnable{
    override fun run() {
        message.element = ChatDatabase.getUnsentTypedMessage(activity.channelId)
        if(activity.chatType == 7)
            activity.selectedBotAction = ChatDatabase.getUnsentTypedBotMessage(activity.channelId)
        activity.runOnUiThread(IntentTextRestoreRunnable(this))
    }
}
