/*
 * Passes a local message delete, by id, to the chat adapter's image list, or does nothing without
 * an adapter.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.util.GeMessageObject

class ApiGetMessagesMessageObject(private val callback: ApiGetMessagesCallback) :
    GeMessageObject.UpdateChatData {
    override fun deleteMessageFromLocal(id: String) {
        (callback.activity.messageAdapter)?.deleteImageFromImageList(id)
    }
}
