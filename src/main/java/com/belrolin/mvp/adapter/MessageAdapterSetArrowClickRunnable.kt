/*
 * Handles a long press on a message's arrow by opening a message bottom sheet in whichever chat
 * screen hosts the adapter. A pending link long-click is consumed instead. In ChatActivity,
 * messages of type 15 get the sheet only inside the workspace's delete window and when the user's
 * role is allowed to delete. Other types open it directly. The inner chat screen receives the
 * message's full details along with the window position of tvTime.
 */
package com.belrolin.mvp.adapter

import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.utils.DateUtils
import java.util.Date

internal class MessageAdapterSetArrowClickRunnable(private val arrowClick: ArrowClickListener) : Runnable {
    /**
     * These getters read through arrowClick on every access, so run() sees that listener's current
     * values.
     */
    private val adapter: MessageAdapter get() = arrowClick.adapter
    private val message get() = arrowClick.message
    private val tvTime get() = arrowClick.tvTime
    private val isSelf get() = arrowClick.isSelf

    override fun run() {
        // A link long-click sets this flag; this run then only clears it, so one long press never
        // opens both the link action and the sheet.
        if (!adapter.onLinkLongClick) {
            adapter.onLongClick = true
            if (adapter.isChatActivity) {
                // Requires ChatActivity state other than 2, and either a chat type other than 7 or
                // chat type 7 with user type 10.
                if ((adapter.mContext as ChatActivity).state != 2 && (adapter.chatType != 7 || adapter.chatType == 7 && adapter.userType == 10)) {
                    if (message.messageType == 15) {
                        // offered only while the delete window is open and the user's role may delete
                        val date = DateUtils.getFormattedDate(Date())
                        // The message's age in minutes must be below deleteMessageDuration / 60,
                        // using integer division. With 300 the window is 5 minutes: a message sent
                        // 3 minutes ago passes and one sent 6 minutes ago does not. A duration of
                        // 0 removes the limit.
                        if (DateUtils.getTimeInMinutes(DateUtils.getInstance().convertToUTC(date)) - DateUtils.getTimeInMinutes(message.sentAtUtc) < CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].config.deleteMessageDuration / 60 || CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].config.deleteMessageDuration == 0) {
                            if (CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].config.deleteMessage == 1) {
                                // The role list is stripped of brackets and quotes and then split
                                // on commas. For example, ["A","B"] becomes A and B, and the
                                // current workspace role must equal one of them.
                                if (CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].config.deleteMessageRole.replace("[", "")
                                                .replace("]", "")
                                                .replace("\"".toRegex(), "").split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().toCollection(ArrayList())
                                                .contains(CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].role)) {
                                    val locations = IntArray(2)
                                    // If tvTime is null the array stays {0, 0}, and the sheet
                                    // opens at that position.
                                    tvTime?.getLocationInWindow(locations)
                                    try {
                                        adapter.chatActivity?.openBottomSheet(message.muid, isSelf, locations)
                                    } catch (ex: Exception) {
                                    }
                                }
                            }
                        }
                        // Type 15 messages return here whatever the checks decided, so they never
                        // reach the generic path below.
                        return
                    }
                    val locations = IntArray(2)
                    tvTime?.getLocationInWindow(locations)
                    try {
                        adapter.chatActivity?.openBottomSheet(message.muid, isSelf, locations)
                    } catch (ex: Exception) {

                    }
                }
            }
            // This is a separate if, not an else; the isChatActivity test keeps it from running
            // after the branch above.
            if (!adapter.isChatActivity && (adapter.chatType != 7 || adapter.chatType == 7 && adapter.userType == 10)) {
                val locations = IntArray(2)
                tvTime?.getLocationInWindow(locations)
                try {
                    adapter.fuguInnerChatActivity.openBottomSheet(message.muid, message.messageType, isSelf, adapter.isMessageDeleted, message.messageStatus, message.sentAtUtc, message.messageState, message.isStarred, locations)
                } catch (ex: Exception) {

                }
            }
        } else adapter.onLinkLongClick = false
    }
}
