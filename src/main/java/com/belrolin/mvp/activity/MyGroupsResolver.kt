/*
 * Handles the groups response. Joined channels and one-to-one channels both become suggestions,
 * and each label's channel id goes into a new map on the activity. The response is stored, and a
 * suggestion adapter is attached to the conversation search field. Picking a suggestion keeps the
 * previous choice and builds the new one from its label through that map. Errors and failures
 * leave allGroupResponse unchanged, so the loader can ask again.
 */
package com.belrolin.mvp.activity

import android.view.View
import android.widget.AdapterView
import com.belrolin.mvp.R
import com.belrolin.mvp.adapter.GroupSuggestion
import com.belrolin.mvp.adapter.SearchSuggestionsAdapter
import com.belrolin.mvp.data.model.allgroups.AllGroupsResponse
import com.belrolin.mvp.data.network.ApiError
import com.belrolin.mvp.data.network.ResponseResolver

class MyGroupsResolver(val activity: HomeSearchActivity):
    ResponseResolver<AllGroupsResponse>() {

    override fun onSuccess(t: AllGroupsResponse) {
        val suggestions = arrayListOf<GroupSuggestion>()
        // The map is replaced rather than cleared. If two channels share a label, the one added
        // last wins, so one-to-one entries overwrite joined ones.
        activity.conversationMap = HashMap()
        for (i in 0 until t.data.joinedChannels.size) {
            suggestions.add(GroupSuggestion(t.data.joinedChannels[i].channelId.toInt().toLong(), t.data.joinedChannels[i].label))
            activity.conversationMap[t.data.joinedChannels[i].label]= t.data.joinedChannels[i].channelId.toInt().toLong()
        }
        for (i in 0 until t.data.o2oChannels.size) {
            suggestions.add(GroupSuggestion(t.data.o2oChannels[i].channelId.toInt().toLong(), t.data.o2oChannels[i].label))
            activity.conversationMap[t.data.o2oChannels[i].label]= t.data.o2oChannels[i].channelId.toInt().toLong()

        }
        activity.allGroupResponse = t
        val adapter = SearchSuggestionsAdapter(
            activity, R.layout.simple_dropdown_two_line, suggestions)
        activity.etSearchConversation?.setAdapter(adapter)

        activity.etSearchConversation?.onItemClickListener =  object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                activity.oldGroupSuggestion = activity.selectedGroupSuggestion
                // The id comes from the label lookup, so a duplicate label resolves to whichever
                // channel was stored last for it.
                activity.selectedGroupSuggestion = GroupSuggestion(activity.conversationMap[parent.getItemAtPosition(position).toString()], parent.getItemAtPosition(position).toString())

            }

        }
    }

    override fun onError(error: ApiError) {

    }

    override fun onFailure(throwable: Throwable) {

    }

}
