/*
 * Applies a changed notification level to the group screen and to stored chats. It sets the
 * activity's level, rewrites the notifications row of the settings list and refreshes the adapter.
 * It then marks this channel's stored conversation muted or unmuted and saves the map again.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.adapter.GroupSettingsAdapter
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase

class NotificationSettingsThread (
    private val resolver: NotificationSettingsResolver
) : Thread() {

    override fun run() {
        super.run()

        // The resolver runs this on the UI thread, where the settings list is read.
        resolver.activity.notificationLevel = resolver.notificationLevelUpdated
        // Row 0 holds notifications: for example ALL_MENTIONS shows "Mentions only", and any level
        // other than the two named ones shows "Direct mentions only".
        resolver.activity.groupSettingList[0] = GroupSettingsAdapter.GroupSetting(
            "Manage Notifications",
            if (resolver.activity.notificationLevel == FuguAppConstant.NOTIFICATION_LEVEL.ALL_MENTIONS.toString()) {
                "Mentions only"
            } else if (resolver.activity.notificationLevel == FuguAppConstant.NOTIFICATION_LEVEL.ALL_MESSAGES.toString()) {
                "All messages"
            } else {
                "Direct mentions only"
            },
            false, false
        )

        resolver.activity.runOnUiThread {
            resolver.activity.groupSettingsAdapter?.notifyDataSetChanged()
        }

        val conversationMap = ChatDatabase.getConversationMap(resolver.activity.workspaceInfo?.fuguSecretKey!!)
        val conversation = conversationMap[resolver.activity.channelId]
        try {
            // Setting muted or not muted
            if (resolver.activity.notificationLevel != FuguAppConstant.NOTIFICATION_LEVEL.ALL_MESSAGES.toString()) {
                conversation?.notification = "MUTED"
            } else {
                conversation?.notification = "UNMUTED"
            }

            // A channel missing from the map leaves conversation null, so !! throws and the catch
            // leaves storage unchanged.
            conversationMap[resolver.activity.channelId] = conversation!!
            ChatDatabase.setConversationMap(conversationMap, resolver.activity.workspaceInfo?.fuguSecretKey!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
