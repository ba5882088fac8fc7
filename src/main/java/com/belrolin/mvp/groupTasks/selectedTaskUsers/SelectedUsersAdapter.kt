/*
 * Shows the list handed in by setUsers, binding each row's name and email from it. Each setUsers
 * call replaces the whole list and redraws every row.
 */
package com.belrolin.mvp.groupTasks.selectedTaskUsers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.model.GetAllMembers

/** Rows of the selected task users: name and email. */
class SelectedUsersAdapter : RecyclerView.Adapter<SelectedUsersAdapter.UserViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until the first setUsers.
     */
    private var users: List<GetAllMembers> = emptyList()

    fun setUsers(list: List<GetAllMembers>) {
        users = list
        // No difference is computed, so every row is rebound, even for a one-letter change in the
        // search.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selected_task_user, parent, false))

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.tvName.text = users[position].fullName
        holder.tvEmail.text = users[position].email
    }

    override fun getItemCount() = users.size

    /**
     * The two text views are looked up once per holder and reused when the holder is rebound.
     */
    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: AppCompatTextView = itemView.findViewById(R.id.tvName)
        val tvEmail: AppCompatTextView = itemView.findViewById(R.id.tvEmail)
    }
}
