/*
 * Shows a list whose rows come from one server call. A subclass implements reload() by calling
 * load() with four things: the JSON key of the array, the field that holds each row's time, the
 * request params and the ApiInterface method. load() reads the signed-in workspace from
 * CommonData, adds its en_user_id and enqueues the call. On success it replaces items, rebuilds
 * rows and calls show(), which installs a fresh adapter and toggles the empty text. onViewCreated
 * binds the views, shows the rows already held and then calls reload(), so each new view sends a
 * request.
 */
package com.belrolin.mvp.fragment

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
import com.belrolin.mvp.retrofit.ApiInterface
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.Call

/** A home pager tab listing "title\ntime" rows that one REST call returns under data.<key>. */
abstract class HomeListFragment(private val emptyText: String) : Fragment() {
    /**
     * Row i is built from items[i], so a list position indexes items directly.
     */
    private val rows = ArrayList<String>()
    private var items = JsonArray()
    /**
     * Both views are nulled in onDestroyView, so a response arriving with no view still updates
     * rows and items, and show() skips the drawing until the next view.
     */
    private var listView: ListView? = null
    private var tvEmpty: TextView? = null

    /** Loads the rows again from the server. */
    abstract fun reload()

    /** Called when the user taps a row, with that row's item as the server sent it. */
    protected open fun open(item: JsonObject) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById(R.id.lvItems)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        tvEmpty?.text = emptyText
        listView?.setOnItemClickListener { _, _, position, _ -> open(items[position].asJsonObject) }
        // Shows the rows kept from an earlier view at once, before the new request answers.
        show()
        reload()
    }

    override fun onDestroyView() {
        listView = null
        tvEmpty = null
        super.onDestroyView()
    }

    /** Calls the server for the current workspace (params get its en_user_id) and lists data.<key>'s title and time. */
    protected fun load(key: String, timeKey: String, params: HashMap<String, String>, showLoading: Boolean,
                       call: ApiInterface.(String, String, Int, Int, Map<String, String>) -> Call<JsonObject>) {
        // Sends no request at all when there is no stored common response or the signed-in
        // position is past the end of workspacesInfo.
        val common = CommonData.getCommonResponse() ?: return
        val ws = common.data.workspacesInfo.getOrNull(CommonData.getCurrentSignedInPosition()) ?: return
        // This writes into the caller's map; a missing enUserId is sent as "".
        params["en_user_id"] = ws.enUserId ?: ""
        RestClient.getApiInterface().call(common.data.userInfo.accessToken, ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<JsonObject>(activity, false, showLoading) {
                override fun success(response: JsonObject?) {
                    // Cleared first so that a repeated load replaces the rows instead of appending
                    // duplicates.
                    rows.clear()
                    val data = response?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                    // A missing or non-object data, or a missing or non-array key, leaves an empty
                    // items, so the empty text shows.
                    items = data?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                    // For example {"title":"Standup","start_datetime":"10:00"} with timeKey
                    // "start_datetime" becomes the row "Standup\n10:00"; an absent field becomes
                    // "".
                    for (item in items) rows.add(text(item.asJsonObject, "title") + "\n" + text(item.asJsonObject, timeKey))
                    show()
                }

                // A failed call leaves the rows from the last success on screen.
                override fun failure(error: APIError?) {}
            })
    }

    /**
     * Gives "" both for an absent key and for a JSON null.
     */
    private fun text(json: JsonObject, key: String) = json.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun show() {
        val list = listView ?: return
        // The adapter gets a copy, so a later rows.clear() in load() cannot change what it is
        // showing.
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, ArrayList(rows))
        tvEmpty?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }
}
