/*
 * Takes the all-members API result, copies its user count and page size onto ChatActivity, empties
 * membersList, then fills it again on a new thread through AllMembersRunnable.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.apis.ApiGetAllMembers
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse

class AllMembersCallback(val activity: ChatActivity) : ApiGetAllMembers.GetMembersCallback {

    override fun onSuccess(allMemberResponse: AllMemberResponse) {

        // The !! throws if data or either value is null, before the list is touched.
        activity.userCount = allMemberResponse?.data?.userCount!!
        activity.userPageSize = allMemberResponse.data?.getAllMemberPageSize!!
        activity.membersList.clear()

        Thread(AllMembersRunnable(this, allMemberResponse)).start()
    }


}
