package com.belrolin.mvp.groupTasks.selectedTaskUsers

import com.belrolin.mvp.model.GetAllMembers

/** Backs activity_selected_task_users: [searchText] is two-way bound to the search box and filters [users]. */
class SelectedUsersViewModel(private val users: List<GetAllMembers>, private val onFiltered: (List<GetAllMembers>) -> Unit) {
    var searchText: String? = ""
        set(value) {
            field = value
            onFiltered(filtered())
        }

    init {
        onFiltered(users)
    }

    // Matches the name or email, ignoring case.
    fun filtered(): List<GetAllMembers> {
        val query = searchText?.trim().orEmpty()
        if (query.isEmpty()) return users
        return users.filter { it.fullName?.contains(query, true) == true || it.email?.contains(query, true) == true }
    }
}
