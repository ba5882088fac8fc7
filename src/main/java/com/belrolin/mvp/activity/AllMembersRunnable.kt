/*
 * Turns each entry of an all-members response into a Member and adds it to ChatActivity's
 * membersList and membersMap. It skips the activity's own user and any entry lacking a name, email
 * or id. After the loop, unless chatType is 7, an "Everyone" member with id -1 is put at the front
 * of the list and into the map.
 */
package com.belrolin.mvp.activity

import android.text.TextUtils
import com.belrolin.mvp.model.Member
import com.belrolin.mvp.model.getAllMembers.AllMember
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse

internal class AllMembersRunnable(val callback: AllMembersCallback, val allMemberResponse: AllMemberResponse) : Runnable {

    override fun run() {
        run {
            var i = 0
            // The !! throws if data or the member list is null; an empty list skips the loop.
            val size = allMemberResponse.data?.allMemberResponse?.size!!

            while (i < size) {
                val allMember: AllMember? = allMemberResponse.data?.allMemberResponse?.get(i)
                // An entry whose fuguUserId equals the activity's userId is the current user and
                // is left out.
                if (allMember != null && allMember.fuguUserId != null
                && allMember.fuguUserId == callback.activity.userId) {
                    i++
                    continue
                }

                // A null entry also lands here, since isEmpty treats null as empty, so the entry
                // and its fuguUserId are non-null by the time the !! below reads them.
                if ((TextUtils.isEmpty(allMember?.fullName))
                || (TextUtils.isEmpty(allMember?.email))
                || (allMember?.fuguUserId == null)) {
                    i++
                    continue
                }

                val member = Member(allMemberResponse.data?.allMemberResponse?.get(i)?.fullName,
                        allMemberResponse.data?.allMemberResponse?.get(i)?.fuguUserId,
                        allMemberResponse.data?.allMemberResponse?.get(i)?.email,
                        allMemberResponse.data?.allMemberResponse?.get(i)?.userImage,
                        allMemberResponse.data?.allMemberResponse?.get(i)?.email,
                        1,
                        allMemberResponse.data?.allMemberResponse?.get(i)?.status,
                        allMemberResponse.data?.allMemberResponse?.get(i)?.leaveType
                )
                callback.activity.membersList.add(member)
                // Keyed by the id as Long, so a later entry with the same id replaces the map
                // value while the list keeps both.
                callback.activity.membersMap[allMemberResponse.data?.allMemberResponse?.get(i)!!.fuguUserId!!.toLong()] = member
                i++
            }
        }
        // Added after the loop with add(0, ...) so it sits ahead of every real member; the list
        // and map get two separate Member instances with equal fields.
        if (callback.activity.chatType != 7) {
            callback.activity.membersList.add(0, Member("Everyone", -1, "", "https://assets.example/default/everyone.png", "", 1, "", ""))
            callback.activity.membersMap[-1] = Member("Everyone", -1, "", "https://assets.example/default/everyone.png", "", 1, "", "")
        }
    }
}
