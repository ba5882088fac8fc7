/*
 * Rebuilds the activity's members list from the stored conversations of the signed-in workspace,
 * taking the newest first and turning each into a search-result row. If the members tab is the
 * current page, it then hands the list to that tab's fragment on the UI thread. Text and
 * public-note messages keep their text, and deleted ones show a notice instead. Any other message
 * type shows as "Attachment". The rows are written straight into activity.membersList, which the
 * activity and the fragment share.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.R
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.model.FuguSearchResult
import com.belrolin.mvp.fragment.MembersSearchFragment

class ConversationListUpdater(private val activity: HomeSearchActivity): Runnable {
    override fun run() {
        // The conversation map is looked up by the secret key of the workspace at the current
        // signed-in position.
        val conversationList = ChatDatabase.getConversationMap(CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].fuguSecretKey).values.toMutableList()
        // Sorting newest first means the loop below keeps the latest conversations when it stops
        // at ten.
        conversationList.sortWith(ConversationDateComparator)
        // With no conversations nothing changes, and the list is not cleared.
        if (conversationList.size > 0) {
            activity.membersList.clear()
            var count = 0
            var initialCount = 0
            // Takes at most ten rows, the ten newest; with 4 conversations that is positions 0 to 3.
            while (count < conversationList.size && initialCount < 10) {
                if (conversationList[count].message_type == FuguAppConstant.TEXT_MESSAGE || conversationList[count].message_type == FuguAppConstant.PUBLIC_NOTE_MESSAGE) {
                    var message =
                        if (conversationList[count].messageState == 0) "This message was deleted" else conversationList[count].message
                    // A messageState of 0 marks a deleted message, and if the current user sent it
                    // last, the notice is reworded for them.
                    if (conversationList[count].messageState == 0)
                        if (conversationList[count].last_sent_by_id.toLong() == activity.userId)
                            message = "You deleted this message"
                    activity.membersList.add(
                        FuguSearchResult(
                            conversationList[count].label,
                            conversationList[count].channelId,
                            conversationList[count].thumbnailUrl,
                            message, true, true, conversationList[count].chat_type, false, conversationList[count].membersInfo, ""
                        )
                    )
                } else {
                    // Every message type other than text or public note shows as the word
                    // "Attachment", whatever its content.
                    activity.membersList.add(
                        FuguSearchResult(
                            conversationList[count].label,
                            conversationList[count].channelId,
                            conversationList[count].thumbnailUrl,
                            "Attachment", true, true, conversationList[count].chat_type, false, conversationList[count].membersInfo, ""
                        )
                    )
                }
                count++
                initialCount++
            }
            activity.runOnUiThread {
                // The fragment is found by the "android:switcher:<pager id>:<position>" tag that
                // FragmentPagerAdapter gives its pages. If no fragment has that tag, the update is
                // skipped.
                if (activity.viewPager.currentItem == activity.MEMBERS_FRAGMENT)
                    (activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:${activity.viewPager.currentItem}") as MembersSearchFragment?)?.updateList(activity.membersList, activity.isShared)
            }
        }
    }
}
