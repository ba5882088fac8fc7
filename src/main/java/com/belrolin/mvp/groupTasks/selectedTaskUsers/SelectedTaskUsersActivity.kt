/*
 * Parses the task's users from the intent and wraps them in a SelectedUsersViewModel. The view
 * model pushes each filtered list into the SelectedUsersAdapter. The data-binding layout gets the
 * view model, so typing in the search box drives the filtering.
 */
package com.belrolin.mvp.groupTasks.selectedTaskUsers

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.belrolin.mvp.databinding.ActivitySelectedTaskUsersBinding
import com.belrolin.mvp.model.GetAllMembers
import com.belrolin.mvp.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Lists a task's users (extra "selected_users": Gson JSON of a GetAllMembers list), filtered by the search box. */
class SelectedTaskUsersActivity : BaseActivity() {
    lateinit var binding: ActivitySelectedTaskUsersBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectedTaskUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val type = object : TypeToken<ArrayList<GetAllMembers>>() {}.type
        // A missing extra gives an empty list rather than a parse.
        val users: List<GetAllMembers> = intent.getStringExtra("selected_users")
            ?.let { Gson().fromJson<ArrayList<GetAllMembers>>(it, type) } ?: emptyList()
        val adapter = SelectedUsersAdapter()
        binding.rvMembersList.layoutManager = LinearLayoutManager(this)
        binding.rvMembersList.adapter = adapter
        // The view model's init passes the full list to this callback, so the adapter is filled
        // before any search text is typed.
        val viewModel = SelectedUsersViewModel(users) { adapter.setUsers(it) }
        binding.selectedUsersViewModel = viewModel
        // Applies the binding now rather than on the next frame, so the view model is bound when
        // the screen first draws.
        binding.executePendingBindings()
    }
}
