package com.belrolin.mvp.meet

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

/** Home page "Meet": the current workspace's scheduled meetings. */
class MeetFragment : Fragment() {
    private val meetings = ArrayList<String>()
    private var listView: ListView? = null
    private var tvEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById(R.id.lvItems)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        tvEmpty?.text = "No meetings scheduled"
        show()
        getMeetings()
    }

    override fun onDestroyView() {
        listView = null
        tvEmpty = null
        super.onDestroyView()
    }

    fun getMeetings() {
        val common = CommonData.getCommonResponse() ?: return
        val ws = common.data.workspacesInfo.getOrNull(CommonData.getCurrentSignedInPosition()) ?: return
        RestClient.getApiInterface().getMeetings(common.data.userInfo.accessToken, ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION,
            hashMapOf("en_user_id" to (ws.enUserId ?: ""))).enqueue(object : ResponseResolver<JsonObject>() {
            override fun success(response: JsonObject?) {
                meetings.clear()
                val data = response?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                val items = data?.get("meetings")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                for (item in items) {
                    val meet = item.asJsonObject
                    meetings.add(text(meet, "title") + "\n" + text(meet, "start_datetime"))
                }
                show()
            }

            override fun failure(error: APIError?) {}
        })
    }

    private fun text(json: JsonObject, key: String) = json.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun show() {
        val list = listView ?: return
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, ArrayList(meetings))
        tvEmpty?.visibility = if (meetings.isEmpty()) View.VISIBLE else View.GONE
    }
}
