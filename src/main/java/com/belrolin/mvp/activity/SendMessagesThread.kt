/*
 * Updates the group's send-messages setting. A true flag from the resolver means only admins may
 * message; it is stored in sendMessages and shown in row 1 of the settings list. The adapter
 * refresh is then posted to the UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.adapter.GroupSettingsAdapter

class SendMessagesThread (
    private val resolver: UpdateSendMessagesResolver
) : Thread() {
    override fun run() {
        super.run()

        var onlyAdminsCanMessage = ""

        if (resolver.onlyAdminsCanMessage) {
            onlyAdminsCanMessage = "Only Admins"
            resolver.activity.sendMessages = true
        } else {
            onlyAdminsCanMessage = "All Participants"
            resolver.activity.sendMessages = false
        }

        resolver.activity.groupSettingList[1] = GroupSettingsAdapter.GroupSetting(
            "Send Messages",
            onlyAdminsCanMessage,
            false, false
        )

        resolver.activity.runOnUiThread {
            resolver.activity.groupSettingsAdapter?.notifyDataSetChanged()
        }
    }
}
