package com.belrolin.mvp.groupTasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Home page "Tasks": the tasks assigned to the user in the current workspace. */
class TaskCalendarFragment : Fragment() {
    private val tasks = ArrayList<String>()
    private var listView: ListView? = null
    private var tvEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById(R.id.lvItems)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        tvEmpty?.text = "No tasks assigned"
        show()
        fetchAndUpdateTasks(null, false)
    }

    override fun onDestroyView() {
        listView = null
        tvEmpty = null
        super.onDestroyView()
    }

    /** Loads the assigned tasks, of one day (yyyy-MM-dd) or all when date is null. */
    fun fetchAndUpdateTasks(date: String?, showLoading: Boolean) {
        val common = CommonData.getCommonResponse() ?: return
        val ws = common.data.workspacesInfo.getOrNull(CommonData.getCurrentSignedInPosition()) ?: return
        val params = hashMapOf("en_user_id" to (ws.enUserId ?: ""))
        if (date != null) params["date"] = date
        RestClient.getApiInterface().getAssignedTasks(common.data.userInfo.accessToken, ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<JsonObject>(activity, false, showLoading) {
                override fun success(response: JsonObject?) {
                    tasks.clear()
                    val data = response?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                    val items = data?.get("tasks")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                    for (item in items) {
                        val task = item.asJsonObject
                        tasks.add(text(task, "title") + "\n" + text(task, "end_datetime"))
                    }
                    show()
                }

                override fun failure(error: APIError?) {}
            })
    }

    private fun text(json: JsonObject, key: String) = json.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun show() {
        val list = listView ?: return
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, ArrayList(tasks))
        tvEmpty?.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
    }
}
