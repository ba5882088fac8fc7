/*
 * Reads the channel's mentions from ChatDatabase and posts one MentionImageAdder per mention to
 * the UI thread, so mentionsList is changed only there.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase

internal class MentionsImageLoader(val activity: ChatActivity) : Runnable {
    override fun run() {
        // getMentions is queried twice; a null result skips the loop.
        if (ChatDatabase.getMentions(activity.channelId) != null) {
            for (mention in ChatDatabase.getMentions(activity.channelId)!!) {
                activity.runOnUiThread(MentionImageAdder(this, mention))
            }
        }
    }
}
