/*
 * On a background thread, empties one channel's stored chat for the workspace named by the push.
 * It drops the channel from the ChatDatabase conversation map, broadcasting "channel_intent" if it
 * was there, and clears its message list. It then removes the channel from CommonData's
 * conversation list and broadcasts "clear_chat" with the position it held, so listeners can
 * update.
 */
package com.belrolin.mvp.pushNotification

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData

import java.util.ArrayList

import org.json.JSONObject

class ClearConversationNotification {
    fun clearConversation(context: Context, messageJson: JSONObject) {
        // The caller returns at once; the storage work and both broadcasts happen on this new
        // thread.
        Thread(Runnable {
            try {
                val map = ChatDatabase.getConversationMap(messageJson.getString("app_secret_key"))
                if (map.get(messageJson.getLong("channel_id"))!=null){
                    map.remove(messageJson.getLong("channel_id"))
                    ChatDatabase.setConversationMap(map,messageJson.getString("app_secret_key"))
                    var intent= Intent("channel_intent")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
                // The channel's messages are cleared for every push, even when the channel was not
                // in the conversation map.
                ChatDatabase.setMessageList(ArrayList(),messageJson.getLong("channel_id"))
                if (CommonData.getConversationList(messageJson.getString("app_secret_key"))!=null){
                    val map = CommonData.getConversationList(messageJson.getString("app_secret_key"))
                    // Position is the index in a copy of the map's values, in iteration order: a
                    // channel that comes third gives position 2.
                    val conversationList = java.util.ArrayList(CommonData.getConversationList(messageJson.getString("app_secret_key")).values)
                    // Stays 0 when the channel is not in the list
                    var position = 0
                    for (n in conversationList.indices) {
                        if (conversationList[n].channelId!!.toLong() == messageJson.getLong("channel_id")) {
                            conversationList.removeAt(n)
                            // The channel is removed from the same map read above, and that map is
                            // then saved back.
                            map.remove(messageJson.getLong("channel_id"))
                            CommonData.setConversationList(messageJson.getString("app_secret_key"), map)
                            position = n
                            break
                        }
                    }
                    // This is sent even when no entry matched, carrying position 0.
                    val intent = Intent("clear_chat")
                    intent.putExtra("app_secret_key", messageJson.getString("app_secret_key"))
                    intent.putExtra("position", position)
                    intent.putExtra("channel_id", messageJson.getLong("channel_id"))
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }).start()
    }
}
