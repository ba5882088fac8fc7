/*
 * Reads the channel's mentions from ChatDatabase and posts one MentionAdder per mention, in list
 * order, to the UI thread, where mentionsList is changed.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase

internal class MentionsLoader(val activity: ChatActivity) : Runnable {
    override fun run() {
        if (ChatDatabase.getMentions(activity.channelId) != null) {
            for (mention in ChatDatabase.getMentions(activity.channelId)!!) {
                activity.runOnUiThread(MentionAdder(this, mention))
            }
        }
    }
}
