/*
 * Handles a chat-members response. It opens ProfileActivity for the first member whose userId
 * differs from the current workspace user, passing that userId as a string and the conversation's
 * channelId, with a slide transition. If every member is the current user, nothing opens, and a
 * failure is ignored.
 */
package com.belrolin.mvp.fragment

import android.content.Intent
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.media.MediaResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.ui.profile.ProfileActivity

class OnIconClickResolver(
    private val fragment: HomeFragment,
    private val workspaceInfo: WorkspacesInfo,
    private val fuguConversation: FuguConversation
) :
    ResponseResolver<MediaResponse>() {

    override fun success(getMembersResponse: MediaResponse) {
        // Opens the profile of the first chat member other than the current user
        for (i in 0 until getMembersResponse.data!!.chatMembers.size) {
            // Both ids are compared as Long. For example, members [current user, 42] skip index 0
            // and open profile 42.
            if (getMembersResponse.data!!.chatMembers[i].userId!!.toLong() == workspaceInfo.userId.toLong()) {

            } else {
                val intent = Intent(fragment.mContext, ProfileActivity::class.java)
                intent.putExtra("open_profile", getMembersResponse.data!!.chatMembers[i].userId!!.toString())
                intent.putExtra("channelId", fuguConversation.channelId!!)
                fragment.startActivity(intent)
                (fragment.mContext as MainActivity).overridePendingTransition(R.anim.right_in, R.anim.left_out)
                break
            }
        }
    }

    override fun failure(error: APIError?) {}
}
