/*
 * Merges a page of server messages into ChatActivity's row list and muid map. setMessages drops
 * rows without a muid and, on later pages, rows already shown, and gives each kept row its type
 * from rowType. A first page becomes the whole list, with an unread label and the still-unsent own
 * messages added at the end. A later, older page goes above the rows already in
 * diffUtilMessageList. Every row is then renumbered and messagesMap is rebuilt, so that indices
 * and map match the new list.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message

/** Turns a fetched page of server messages into chat rows (row types, indices, unread label). */
class ApiGetMessagesCallback(val activity: ChatActivity) {

    fun setMessages(messages: List<Message>, firstPage: Boolean) {
        val page = ArrayList<Message>()
        for (message in messages) {
            // On a later page a muid already in messagesMap is skipped, so the same row is never
            // shown twice. On the first page nothing is skipped, because the list is built again
            // from scratch.
            if (message.muid == null || (!firstPage && activity.messagesMap[message.muid] != null)) continue
            message.rowType = rowType(message, activity.userId)
            // A server row without a status counts as sent.
            if (message.messageStatus == null) message.messageStatus = FuguAppConstant.SendingStatus.SENT
            if (message.messageState == 0 && message.messageType == FuguAppConstant.IMAGE_MESSAGE)
                // A deleted image row (messageState 0) is also removed from local storage by its
                // id.
                ApiGetMessagesMessageObject(this).deleteMessageFromLocal(message.id.toString())
            page.add(message)
        }
        val list = ArrayList<Message>()
        list.addAll(page)
        if (firstPage) {
            activity.positionToBeInserted = 0
            val unread = activity.conversation.getUnreadCount()
            // The label needs between 1 and page.size unread messages. With 20 rows and 3 unread
            // it goes to index 20 - 3 = 17, just above the last 3 rows. A count of 0, or more than
            // the page holds, adds no label.
            if (unread in 1..page.size) {
                val label = Message()
                label.muid = UNREAD_MUID
                label.rowType = FuguAppConstant.UNREAD_ITEM
                label.count = unread
                activity.positionToBeInserted = page.size - unread
                list.add(activity.positionToBeInserted, label)
            }
            // Messages still waiting for the socket stay at the end.
            for (unsent in activity.unsentMessageMap.values) if (!unsent.isThreadMessage && page.none { it.muid == unsent.muid }) list.add(unsent)
        } else {
            // Older rows go above the current ones, so the insertion point moves down by the size
            // of the new page.
            activity.positionToBeInserted += page.size
            list.addAll(activity.diffUtilMessageList)
        }
        // The map is built again in list order, so each row's messageIndex is also its position.
        // If a muid appears twice, the later row wins.
        activity.messagesMap = LinkedHashMap()
        for (i in list.indices) {
            list[i].messageIndex = i
            activity.messagesMap[list[i].muid] = list[i]
        }
        activity.diffUtilMessageList = list
    }

    companion object {
        const val UNREAD_MUID = "unread_label"

        /**
         * A deleted message (messageState 0) gets a deleted row whatever its type. An unknown type
         * falls back to a text row, and self means the sender is userId.
         */
        fun rowType(message: Message, userId: Long): Int {
            val self = message.userId == userId
            if (message.messageState == 0)
                return if (self) FuguAppConstant.MESSAGE_DELETED_SELF else FuguAppConstant.MESSAGE_DELETED_OTHER
            return when (message.messageType) {
                FuguAppConstant.PUBLIC_NOTE_MESSAGE -> FuguAppConstant.PUBLIC_NOTE
                FuguAppConstant.IMAGE_MESSAGE -> if (self) FuguAppConstant.IMAGE_MESSAGE_SELF else FuguAppConstant.IMAGE_MESSAGE_OTHER
                FuguAppConstant.FILE_MESSAGE -> if (self) FuguAppConstant.FILE_MESSAGE_SELF else FuguAppConstant.FILE_MESSAGE_OTHER
                FuguAppConstant.VIDEO_MESSAGE -> if (self) FuguAppConstant.VIDEO_MESSAGE_SELF else FuguAppConstant.VIDEO_MESSAGE_OTHER
                else -> if (self) FuguAppConstant.TEXT_MESSAGE_SELF else FuguAppConstant.TEXT_MESSAGE_OTHER
            }
        }
    }
}
