/*
 * Builds Member objects from the chat members of a MediaResponse and stores them in ChatActivity's
 * membersList and membersMap, leaving out the activity's own user and members whose status is 0.
 * MembersFetchResolver calls run() directly after clearing the list, so the work happens
 * synchronously on the thread that calls success. Unless chatType is 7, an "Everyone" member with
 * id -1 is then put first in the list and into the map.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Member
import com.belrolin.mvp.model.media.MediaResponse

internal class MembersFetchRunnable(val callback: MembersFetchResolver, val getMembersResponse: MediaResponse) : Runnable {

    override fun run() {
        run {
            var i = 0
            // The !! throws if data or chatMembers is null; an empty list leaves only the Everyone
            // step.
            val size = getMembersResponse.data?.chatMembers?.size!!

            while (i < size) {
                // Skips the current user, matched on userId.
                if (getMembersResponse.data?.chatMembers?.get(i)?.userId != null && getMembersResponse.data?.chatMembers?.get(i)?.userId == callback.activity.userId) {
                    i++
                    continue
                }
                // Only a status equal to 0 is skipped; a null status passes and the member is
                // built.
                if ((getMembersResponse.data?.chatMembers?.get(i) != null) && (getMembersResponse.data?.chatMembers?.get(i)?.status != null) && (getMembersResponse.data?.chatMembers?.get(i)?.status!!.toInt() == 0)) {
                    i++
                    continue
                }
                // Unlike the all-members path, userType is passed through instead of a fixed 1.
                val member = Member(getMembersResponse.data?.chatMembers?.get(i)?.fullName,
                        getMembersResponse.data?.chatMembers?.get(i)?.userId?.toLong(),
                        getMembersResponse.data?.chatMembers?.get(i)?.email,
                        getMembersResponse.data?.chatMembers?.get(i)?.userImage,
                        getMembersResponse.data?.chatMembers?.get(i)?.email,
                        getMembersResponse.data?.chatMembers?.get(i)?.userType,
                        getMembersResponse.data?.chatMembers?.get(i)?.status,
                        getMembersResponse.data?.chatMembers?.get(i)?.leaveType
                )
                callback.activity.membersList.add(member)
                // Keyed by userId as Long; a repeated userId overwrites the map entry, while the
                // list keeps every copy.
                callback.activity.membersMap[getMembersResponse.data?.chatMembers?.get(i)!!.userId!!.toLong()] = member
                i++
            }

        }
        // Added last with add(0, ...) so it ends up at index 0 ahead of the real members.
        if (callback.activity.chatType != 7) {
            callback.activity.membersList.add(0, Member("Everyone", -1, "", "https://assets.example/default/everyone.png", "", 1, "", ""))
            callback.activity.membersMap[-1] = Member("Everyone", -1, "", "https://assets.example/default/everyone.png", "", 1, "", "")
        }

    }

}
