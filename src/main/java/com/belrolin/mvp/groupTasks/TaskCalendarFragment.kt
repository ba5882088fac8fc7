package com.belrolin.mvp.groupTasks

import android.content.Intent
import com.belrolin.mvp.fragment.HomeListFragment
import com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedTaskUsersActivity
import com.belrolin.mvp.retrofit.ApiInterface
import com.google.gson.JsonObject

/** Home page "Tasks": the tasks assigned to the user in the current workspace. */
class TaskCalendarFragment : HomeListFragment("No tasks assigned") {
    override fun reload() = fetchAndUpdateTasks(null, false)

    /** Loads the assigned tasks, of one day (yyyy-MM-dd) or all when date is null. */
    fun fetchAndUpdateTasks(date: String?, showLoading: Boolean) {
        val params = HashMap<String, String>()
        if (date != null) params["date"] = date
        load("tasks", "end_datetime", params, showLoading, ApiInterface::getAssignedTasks)
    }

    /** A tapped task lists its users. */
    override fun open(item: JsonObject) {
        startActivity(Intent(context, SelectedTaskUsersActivity::class.java).putExtra("selected_users", item.get("users").toString()))
    }
}
