/*
 * Feeds the home conversation list. updateList replaces the rows with the map's values, sorted
 * pinned-first and then by dateTime descending. onBindViewHolder fills each row with a preview
 * line, a short time, pin and unread badges and an icon. Row taps, long presses and icon taps go
 * to the Listener. The userId passed with each list decides which previews read as the user's own.
 */
package com.belrolin.mvp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.utils.DateUtils
import com.bumptech.glide.Glide

/** The home conversation list: pinned rows first, then newest first. */
class ConversationAdapter(private val listener: Listener) : RecyclerView.Adapter<ConversationAdapter.Holder>() {

    interface Listener {
        fun onConversationClick(conversation: FuguConversation)
        fun onIconClick(conversation: FuguConversation)
        fun onConversationLongClick(conversation: FuguConversation)
    }

    val conversations = ArrayList<FuguConversation>()
    /**
     * Holds -1 until the first updateList call; preview() compares each sender id against it.
     */
    private var userId = -1L

    fun updateList(conversationMap: LinkedHashMap<Long, FuguConversation>, userId: Long) {
        this.userId = userId
        conversations.clear()
        conversations.addAll(conversationMap.values.sortedWith(
            compareByDescending<FuguConversation> { it.isPinned }.thenByDescending { it.dateTime ?: "" }))
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false))

    override fun getItemCount() = conversations.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val c = conversations[position]
        holder.tvName.text = c.label
        holder.tvMessage.text = preview(c)
        holder.tvDate.text = time(c.dateTime)
        holder.tvPinned.visibility = if (c.isPinned) View.VISIBLE else View.GONE
        holder.tvUnread.visibility = if (c.unreadCount > 0) View.VISIBLE else View.GONE
        holder.tvUnread.text = c.unreadCount.toString()
        // Without a channel image the latest sender's avatar stands for the chat.
        val image = if (!c.thumbnailUrl.isNullOrEmpty()) c.thumbnailUrl else c.membersInfo?.firstOrNull()?.userImage
        Glide.with(holder.ivIcon).load(image).placeholder(R.drawable.fugu_ic_channel_icon)
            .error(R.drawable.fugu_ic_channel_icon).into(holder.ivIcon)
        holder.itemView.setOnClickListener { listener.onConversationClick(c) }
        holder.itemView.setOnLongClickListener { listener.onConversationLongClick(c); true }
        holder.ivIcon.setOnClickListener { listener.onIconClick(c) }
    }

    private fun preview(c: FuguConversation): String {
        val own = c.last_sent_by_id == userId
        // A deleted last message, with messageState 0, replaces the preview entirely, worded by
        // whether the user sent it.
        if (c.messageState == 0) return if (own) "You deleted this message" else "This message was deleted"
        // Only text and public notes show their words; every other message type reads as
        // Attachment.
        val text = if (c.message_type == FuguAppConstant.TEXT_MESSAGE || c.message_type == FuguAppConstant.PUBLIC_NOTE_MESSAGE) c.message ?: "" else "Attachment"
        val sender = when {
            // There is no prefix when the sender is unknown or the text is empty.
            c.last_sent_by_id == null || text.isEmpty() -> ""
            own -> "You: "
            // Other senders are named by their first word only, so a full name "A B" gives "A: ";
            // chat_type 2 gets no name at all.
            c.chat_type != 2 && !c.last_sent_by_full_name.isNullOrEmpty() -> c.last_sent_by_full_name.split(" ")[0] + ": "
            else -> ""
        }
        return sender + text
    }

    private fun time(utc: String?): String {
        if (utc.isNullOrEmpty()) return ""
        val local = DateUtils.getInstance().convertToLocal(utc)
        val day = DateUtils.getDate(local)
        // Today's messages show characters 11 to 16 of the converted string, which for a
        // "yyyy-MM-dd HH:mm:ss" value is HH:mm; other days show whatever getDate returned.
        return if (day == "Today" && local.length >= 16) local.substring(11, 16) else day
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.ivChannelIcon)
        val tvName: TextView = view.findViewById(R.id.tvChannelName)
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvPinned: TextView = view.findViewById(R.id.tvPinned)
        val tvUnread: TextView = view.findViewById(R.id.tvUnreadCount)
    }
}
