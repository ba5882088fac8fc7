/*
 * Handles the reply to a remove-member call by rebuilding the activity's member list without the
 * removed member. It restores the placeholder entry with user id -1, then updates the adapter, the
 * stored members and the count label.
 */
package com.belrolin.mvp.activity

import android.annotation.SuppressLint
import android.app.Activity

import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.GroupMember
import com.belrolin.mvp.model.group.GroupResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class RemoveMemberResolver(
    private val listener: RemoveMemberClickListener,
    activity: Activity,
    showError: Boolean,
    showLoading: Boolean,
) : ResponseResolver<GroupResponse>(activity, showError, showLoading) {

    @SuppressLint("SetTextI18n")
    override fun success(groupResponse: GroupResponse) {
        listener.activity.hideLoading()
        val groupMemberList = ArrayList<GroupMember>()
        groupMemberList.addAll(listener.activity.membersList)
        // Scans from the end, so only the last placeholder is dropped from the copy.
        var i = listener.activity.membersList.size
        while (--i >= 0) {
            if (listener.activity.membersList[i].userId == -1L) {
                groupMemberList.removeAt(i)
                break
            }
        }
        // pos is the removed member's row; a null pos makes !! throw.
        groupMemberList.removeAt(listener.pos!!)
        listener.activity.membersList = ArrayList()
        listener.activity.membersList.addAll(groupMemberList)
        // Example: 12 items (11 members plus placeholder) become 10 after both removals, so no
        // placeholder is added and the label reads 10; 13 items become 11, which gets the
        // placeholder at index 10.
        if (listener.activity.membersList.size > 10) {
            listener.activity.membersList.add(10, GroupMember("", -1, "", "", "", "", 1))
        }
        listener.activity.membersAdapter?.updateList(listener.activity.membersList)
        listener.activity.membersAdapter?.notifyDataSetChanged()
        CommonData.setGroupMembers(listener.activity.membersList)
        // The placeholder is left out of the count, so those 12 items read 11 members.
        if (listener.activity.membersList.size > 10) {
            listener.activity.tvParticipants?.text = (listener.activity.membersList.size - 1).toString() + " members"
        } else {
            listener.activity.tvParticipants?.text = listener.activity.membersList.size.toString() + " members"
        }
    }

    override fun failure(error: APIError) {
        listener.activity.hideLoading()
    }
}
