/*
 * Lists the members of a group. A row whose userId is -1 becomes an "Other members" divider with
 * no email and no tap. ADMIN and OWNER roles are both labelled Admin, and taps on other rows pass
 * the member and its position at tap time to onClick.
 */
package com.belrolin.mvp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.model.GroupMember

/** Members of a group; the row with userId -1 separates the first ten from the rest. */
class GroupMembersAdapter(private var members: ArrayList<GroupMember>, private val onClick: (GroupMember, Int) -> Unit) :
    RecyclerView.Adapter<GroupMembersAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvMemberName)
        val tvEmail: TextView = view.findViewById(R.id.tvMemberEmail)
        val tvRole: TextView = view.findViewById(R.id.tvMemberRole)
    }

    fun updateList(list: ArrayList<GroupMember>) {
        // Only the backing list is swapped; the caller has to notify the adapter for the visible
        // rows to change.
        members = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_group_member, parent, false))

    override fun getItemCount() = members.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member = members[position]
        val separator = member.userId == -1L
        holder.tvName.text = if (separator) "Other members" else member.name
        holder.tvEmail.text = member.email ?: ""
        holder.tvEmail.visibility = if (separator || member.email.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.tvRole.text = if (member.role == "ADMIN" || member.role == "OWNER") "Admin" else ""
        // adapterPosition is read when the tap happens, so it follows rows that moved after
        // binding.
        holder.itemView.setOnClickListener { if (!separator) onClick(member, holder.adapterPosition) }
    }
}
