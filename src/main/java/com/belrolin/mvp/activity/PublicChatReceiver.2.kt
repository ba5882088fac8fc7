package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import com.belrolin.mvp.fugudatabase.CommonData

class PublicChatReceiver (
    val activity: GroupInformationActivity
) : BroadcastReceiver() {

    /**
     * Any exception, including a null intent or missing member data, is swallowed, so a malformed
     * broadcast leaves the screen unchanged.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // The deletion dialog appears only for this channel, and it cannot be dismissed
            // without pressing Ok.
            if (intent!!.hasExtra("channel_id") && intent.getLongExtra("channel_id", -1) == activity.channelId && intent.getBooleanExtra("is_deleted_group", false)) {
                AlertDialog.Builder(activity)
                    .setTitle("This group has been deleted!")
                    .setCancelable(false)
                    .setPositiveButton("Ok", PublicChatReceiverOkListener(
                        this
                    ))
                    .show()
            }

            // Updates are skipped when user_id matches the signed-in user, so this user's own
            // changes are not applied a second time.
            if (intent.hasExtra("channel_id") && intent.getLongExtra("channel_id", -1) == activity.channelId && activity.workspaceInfo?.userId!!.toLong() != intent.getLongExtra("user_id", -1)) {
                if (intent.hasExtra("chat_type")) {
                    // If the extra holds no int, the current chat type is kept.
                    activity.chatType = intent.getIntExtra("chat_type", activity.chatType)
                    CommonData.setChatType(activity.chatType)
                    activity.mediaResponseMain!!.data.channelInfo.chatType = activity.chatType
                    activity.setUpData(activity.mediaResponseMain, false)
                }

                // For each id, only the first member with that id has its role changed.
                if (intent.hasExtra("user_ids_to_remove_admin")) {
                    val userIdsToRemoveAdmin = intent.getIntegerArrayListExtra("user_ids_to_remove_admin")
                    userIdsToRemoveAdmin!!.forEach { userId ->
                        for (member in activity.membersList) {
                            if (member.userId.toInt() == userId) {
                                member.role = "USER"
                                break
                            }
                        }
                    }
                    activity.apiGetGroupInfo(false)
                }
                if (intent.hasExtra("user_ids_to_make_admin")) {
                    val userIdsToMakeAdmin = intent.getIntegerArrayListExtra("user_ids_to_make_admin")
                    userIdsToMakeAdmin!!.forEach { userId ->
                        for (member in activity.membersList) {
                            if (member.userId.toInt() == userId) {
                                member.role = "ADMIN"
                                break
                            }
                        }
                    }
                }
                // Group info is refetched for every broadcast on this channel from another user,
                // whatever extras it carried.
                activity.apiGetGroupInfo(false)
            }
        } catch (ignored: Exception) {}
    }
}
