/*
 * Runs on a background thread started by MessageReceivedRunnable: it writes the updated
 * conversation back into the map, saves the map for the message's app_secret_key, then notifies
 * local listeners with a "channel_intent" broadcast carrying the channel_id.
 */
package com.belrolin.mvp.activity

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.model.FuguConversation

class ConversationBroadcastRunnable(private val currentConversation: FuguConversation, private val conversationMap: LinkedHashMap<Long, FuguConversation>, private val parent: MessageReceivedRunnable) : Runnable {

    override fun run() {
        // Putting an existing key again keeps its place in the LinkedHashMap's iteration order, so
        // the conversation is not moved.
        conversationMap.put(parent.messageJson.getLong("channel_id"), currentConversation)
        ChatDatabase.setConversationMap(conversationMap, parent.messageJson.getString("app_secret_key"))
        val i = Intent("channel_intent")
        try {
            i.putExtra("channel_id", parent.messageJson.getLong("channel_id"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LocalBroadcastManager.getInstance(parent.activity).sendBroadcast(i)
    }
}
