/*
 * Routes each socket push by event name. Three events go to their own notification handlers, and
 * "message" goes through showMessage. Any other event is re-broadcast locally with the JSON fields
 * copied into Intent extras. showMessage reads PushChannel.openChannelId to choose between
 * broadcasting the parsed message to the open chat and posting a system notification. It finds the
 * workspace by matching app_secret_key in the cached common response.
 */
package com.belrolin.mvp.pushNotification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.util.FormatStringUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belrolin.mvp.activity.ApiGetMessagesCallback
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.Message
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

// Server pushes (see NotificationSockets): chat cleared, user deactivated, video call signals, and
// new messages, shown as a system notification unless they are the user's own or their channel is open.
class PushReceiver(private val context: Context) {

    /**
     * An unlisted event is broadcast as an Intent whose action is the event name itself.
     */
    fun onPush(event: String, json: JSONObject) {
        when (event) {
            "clear_chat" -> ClearConversationNotification().clearConversation(context, json)
            "deactivate_user" -> DeactivateUserNotification().deactivateUserNotification(context, json)
            "video_call" -> CallNotification().newVideoCall(context, json)
            "message" -> showMessage(json)
            else -> broadcast(Intent(event), json)
        }
    }

    private fun showMessage(json: JSONObject) {
        // A push without channel_id gets -1, the same value openChannelId uses for no open
        // channel. With no chat open, such a push is therefore broadcast rather than notified.
        val channelId = json.optLong("channel_id", -1L)
        val workspace = CommonData.getCommonResponse()?.data?.workspacesInfo
            ?.firstOrNull { it.fuguSecretKey == json.optString("app_secret_key") }
        // For the open channel, the push is parsed as a Message and given its row type from the
        // workspace's own user id, or -1 if the workspace is unknown. It is then broadcast with
        // only channel_id as an extra, and no notification follows.
        if (channelId == PushChannel.openChannelId) return broadcast(Intent("message_notification").putExtra("message",
            Gson().fromJson(json.toString(), Message::class.java).also { it.rowType = ApiGetMessagesCallback.rowType(it, workspace?.userId ?: -1L) }),
            JSONObject().put("channel_id", channelId))
        // Pushes from an unknown workspace and the user's own messages stop here. A push without
        // user_id reads as 0 and is still notified.
        if (workspace == null || json.optLong("user_id") == workspace.userId) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on; creating the same id again does
            // not add a second channel, so this runs on every push.
            manager.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH))
        }
        // The title falls back from full_name to last_sent_by_full_name to the workspace name. The
        // text is element 1 of what FormatStringUtil returns for the message.
        val builder = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(json.optString("full_name", json.optString("last_sent_by_full_name", workspace.workspaceName)))
            .setContentText(FormatStringUtil.FormatString.getFormattedString(json.optString("message"))[1])
            .setAutoCancel(true)
        // The home screen opens the chat, in its workspace, at this message (rather than at the first unread one).
        val conversation = (ChatDatabase.getConversationMap(workspace.fuguSecretKey)[channelId]
            ?: Gson().fromJson(json.toString(), FuguConversation::class.java)).apply { unreadCount = 0 }
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("conversation", Gson().toJson(conversation)).putExtra("muid", json.optString("muid"))
                .putExtra("app_secret_key", workspace.fuguSecretKey)
            // The request code is the channel id cut to Int. With FLAG_UPDATE_CURRENT, a newer
            // push for the same channel replaces the pending intent's extras, while different
            // channels keep separate intents.
            builder.setContentIntent(PendingIntent.getActivity(context, channelId.toInt(), it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // The tag "MESSAGE" plus the channel id keys the notification, so each channel shows one
        // notification and the latest push replaces the earlier one.
        manager.notify("MESSAGE", channelId.toInt(), builder.build())
    }

    // The open screens' receivers read each field as an extra of its own type.
    private fun broadcast(intent: Intent, json: JSONObject) {
        // Array elements must convert to int, or getInt throws. Numbers become Long, except
        // chat_type, which becomes Int. Nested objects and JSON nulls match no branch and are
        // dropped.
        for (key in json.keys()) when (val v = json.get(key)) {
            is JSONArray -> intent.putIntegerArrayListExtra(key, ArrayList((0 until v.length()).map { v.getInt(it) }))
            is Boolean -> intent.putExtra(key, v)
            is Number -> if (key == "chat_type") intent.putExtra(key, v.toInt()) else intent.putExtra(key, v.toLong())
            is String -> intent.putExtra(key, v)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    object PushChannel {
        // Channel open on screen (-1: none, -2: a searched message); its messages are not notified.
        @Volatile
        var openChannelId = -1L
            private set

        @JvmStatic
        fun setPushChannelId(channelId: Long) {
            openChannelId = channelId
        }
    }

    companion object {
        /**
         * Each name here either has its own branch in onPush or, for the last four, falls to the
         * generic broadcast.
         */
        val EVENTS = arrayOf("clear_chat", "deactivate_user", "video_call", "message", "delete_message", "edit_message", "public_chat", "user_removed")
    }
}
