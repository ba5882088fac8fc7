/*
 * Shows the information screen for one message. It reads channel_id and muid from the intent and
 * loads that channel's stored message list, using an empty list when there is none. It then gives
 * the list, the position of the matching muid and the channel to MessageInformationAdapter in a
 * bare RecyclerView.
 */
package com.belrolin.mvp.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.adapter.MessageInformationAdapter
import com.belrolin.mvp.data.db.ChatDatabase

/** Message information, opened from the chat's options sheet: the message (by muid) of the channel's stored list. */
class MessageInformationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val channelId = intent.getLongExtra("channel_id", -1L)
        val list = ChatDatabase.getMessageList(channelId) ?: ArrayList()
        val rv = RecyclerView(this)
        rv.layoutManager = LinearLayoutManager(this)
        // indexOfFirst gives -1 when no message has that muid, or when the extra is absent, and
        // the adapter receives that -1 unchanged.
        rv.adapter = MessageInformationAdapter(this, list, list.indexOfFirst { it.muid == intent.getStringExtra("muid") }, channelId)
        setContentView(rv)
    }
}
