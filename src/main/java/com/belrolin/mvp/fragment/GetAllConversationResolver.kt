/*
 * Handles a conversations page for HomeFragment. It either rebuilds or extends the fragment's
 * conversation list and map, refreshes the adapter and the swipe indicator, then saves a copy of
 * the map to ChatDatabase on a background thread. The fragment's pageStart decides whether the
 * collections are replaced or appended to. A failure stops the refresh spinner and hides loading,
 * while a 405 status instead flags changeBusiness.
 */
package com.belrolin.mvp.fragment

import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.FuguGetConversationsResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class GetAllConversationResolver(
    private val fragment: HomeFragment
) :
    ResponseResolver<FuguGetConversationsResponse>() {

    override fun success(fuguConversationResponse: FuguGetConversationsResponse?) {
        fragment.isFirstCall = false
        // The `!!` requires the response, its data and pageSize to be non-null.
        fragment.pageSize = fuguConversationResponse?.data?.pageSize!!
        // On the first page, both collections start empty, as after ChangeBusinessResolver sets
        // pageStart to 1. On later pages, conversations are added to the existing ones.
        if (fragment.pageStart == 1) {
            fragment.conversationList = ArrayList<FuguConversation>()
            fragment.conversationMap = LinkedHashMap()
        }
        // Once a page has arrived, pageEnd is set back to 0.
        if (fragment.pageEnd > 0) {
            fragment.pageEnd = 0
        }
        // Each server conversation is copied field by field into a new FuguConversation. isPinned
        // is then set on it separately.
        for (conversation in fuguConversationResponse.data?.conversationList!!) {
            val fuguConversation = FuguConversation(
                conversation.channelId,
                conversation.userId,
                conversation.last_sent_by_full_name,
                conversation.dateTime,
                conversation.message,
                conversation.label,
                conversation.thumbnailUrl,
                conversation.message_type,
                conversation.chat_type,
                conversation.last_sent_by_id,
                conversation.messageState,
                conversation.unreadCount,
                conversation.muid,
                conversation.notifications,
                conversation.membersInfo,
                conversation.customLabel,
                conversation.last_message_status,
                conversation.callType,
                conversation.otherUserType
            )

            fuguConversation.isPinned = conversation.isPinned

            fragment.conversationList.add(fuguConversation)
            // The map is keyed by channelId. A channel that is already present has its value
            // replaced, but LinkedHashMap keeps its first position, whereas the list gains a
            // second entry for it.
            fragment.conversationMap[conversation.channelId!!] = fuguConversation

        }

        // The adapter gets the map and the userId of the workspace at currentSignedInPosition.
        fragment.conversationAdapter?.updateList(
            fragment.conversationMap,
            fragment.workspacesInfoList[fragment.currentSignedInPosition].userId.toLong()
        )
        fragment.conversationAdapter?.notifyDataSetChanged()
        fragment.swipeConversation?.isRefreshing = false
        fragment.inviteButtonManipulation()
        // A copy of the map, with its workspace's key, is saved on a background thread after the UI
        // has already been refreshed from it; later pages and switches change the fragment's map.
        val conversationMap = LinkedHashMap(fragment.conversationMap)
        val secretKey = fragment.workspacesInfoList[fragment.currentSignedInPosition].fuguSecretKey
        Thread {
            ChatDatabase.setConversationMap(
                conversationMap,
                secretKey
            )
        }.start()
    }

    override fun failure(error: APIError?) {
        fragment.swipeConversation?.isRefreshing = false
        // Exceptions from the context cast or the loading calls are caught and ignored.
        try {
            (fragment.mContext as MainActivity).hideLoading()
            // A 405 status sets changeBusiness and shows the loading indicator again instead of
            // leaving it hidden.
            if (error?.statusCode == 405) {
                fragment.changeBusiness = true
                (fragment.mContext as MainActivity).showLoading()
            }
        } catch (e: Exception) {

        }
    }
}
