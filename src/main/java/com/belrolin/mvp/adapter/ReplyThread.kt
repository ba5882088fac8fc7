/*
 * Saves a snapshot of message items for the adapter's channel to ChatDatabase, off the calling
 * thread.
 */
package com.belrolin.mvp.adapter

import com.belrolin.mvp.data.db.ChatDatabase

internal class ReplyThread(private val listener: ReplyClickListener, private val listItems: ArrayList<Any>) : Thread() {
    override fun run() {
        super.run()
        ChatDatabase.setMessageList(listItems, listener.adapter.channelId)
    }
}
