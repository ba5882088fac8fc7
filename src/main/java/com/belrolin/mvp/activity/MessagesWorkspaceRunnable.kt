/*
 * For chatType 3 or 4, shows the video call button and gives it a ConferenceClickListener when
 * conferencing is enabled for the current workspace and the user's role appears in its
 * createMeetPermission string.
 */
package com.belrolin.mvp.activity

import android.text.TextUtils
import android.view.View

internal class MessagesWorkspaceRunnable(val callback: MessagesCallback) : Runnable {

    override fun run() {
        if (callback.activity.chatType == 3 || callback.activity.chatType == 4) {
            // currentPosition indexes workspaceInfoList; the !! on config throws when the list is
            // null or the entry has no config.
            val workspaceInfo = callback.activity.workspaceInfoList?.get(callback.activity.currentPosition)
            val liveStreamIds = workspaceInfo?.config!!.liveStreamPermissionRoles
            var createMeetRoles = workspaceInfo.config!!.createMeetPermission
            val isConferencingEnabled = workspaceInfo.isConferencingEnabled
            if (isConferencingEnabled == 1
            && !TextUtils.isEmpty(createMeetRoles)) {
                // Strips brackets and double quotes, so a value like ["a","b"] becomes a,b before
                // splitting on commas.
                createMeetRoles = createMeetRoles?.replace("[", "")?.replace("]", "")
                createMeetRoles = createMeetRoles?.replace("\"".toRegex(), "")
                val rolesAvailable = createMeetRoles!!.isNotEmpty()
                if (rolesAvailable) {
                    val strArray = createMeetRoles.split(",")
                    val roleList = ArrayList<String>()
                    roleList.addAll(strArray)
                    // Each role must match exactly, including any space left after a comma.
                    if (roleList.contains(workspaceInfo.role)) {
                        // Nothing here hides the button or clears its listener when the role is
                        // absent.
                        callback.activity.ivVideoCall.visibility = View.VISIBLE
                        callback.activity.ivVideoCall.setOnClickListener(ConferenceClickListener(callback.activity))
                    }
                }
            }
        }

    }
}
