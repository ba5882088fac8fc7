package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

class UserRemovedReceiver (
    val activity: GroupInformationActivity
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // Only removals from the channel shown here count. Only the current user's own removal
            // raises the blocking dialog, and other removals are ignored.
            if (intent!!.hasExtra("channel_id") && intent.getLongExtra("channel_id", -1) == activity.channelId) {
                val removedUserId = intent.getLongExtra("removed_user_id", -1)
                if (removedUserId == activity.currentUser!!.userId.toLong()) {
                    AlertDialog.Builder(activity)
                        .setTitle("You are removed from " + activity.groupNameGlobal + "!!")
                        .setCancelable(false)
                        .setPositiveButton("Ok", UserRemovedReceiverOkListener(this))
                        .show()
                }
            }
        } catch (ignored: Exception) {}
    }
}
