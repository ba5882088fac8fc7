/*
 * Fills the profile in two passes. The first uses the intent's name and email. The second runs
 * only when common data, a workspace at the current sign-in position and a non-negative channel id
 * all exist: it asks the group-info API for the channel's members. When the matching member is
 * found, it replaces both texts and loads the avatar with a placeholder.
 */
package com.belrolin.mvp.ui.profile

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.model.media.MediaResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.ui.base.BaseActivity
import com.bumptech.glide.Glide

/**
 * A user's profile. Extras: "open_profile" (user id), "channelId" (a chat they are in, or -1), and
 * optionally "full_name" and "email", shown until the chat's member list arrives.
 */
class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // A missing user id becomes empty, so the fallback name shows "User " with nothing after
        // it.
        val userId = intent.getStringExtra("open_profile") ?: ""
        val channelId = intent.getLongExtra("channelId", -1L)
        findViewById<TextView>(R.id.tvProfileName).text = intent.getStringExtra("full_name") ?: "User $userId"
        // listOfNotNull drops a missing email, which leaves only the id line.
        findViewById<TextView>(R.id.tvProfileDetails).text = listOfNotNull(intent.getStringExtra("email"), "User id: $userId").joinToString("\n")
        // Without cached common data, a workspace at this position or a channel id, the screen
        // keeps the intent values and sends no request.
        val common = CommonData.getCommonResponse() ?: return
        val ws = common.data.workspacesInfo.getOrNull(CommonData.getCurrentSignedInPosition()) ?: return
        if (channelId < 0) return
        // The chat's member list holds the user's name, email and role.
        RestClient.getApiInterface().getGroupInfo(common.data.userInfo.accessToken, ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION,
            hashMapOf("channel_id" to channelId.toString(), "en_user_id" to (ws.enUserId ?: "")))
            .enqueue(object : ResponseResolver<MediaResponse>() {
                override fun success(response: MediaResponse?) {
                    // Members are matched by the string form of their userId. An empty response or
                    // no match leaves the first-pass texts untouched.
                    val member = response?.data?.chatMembers?.firstOrNull { it.userId?.toString() == userId } ?: return
                    findViewById<TextView>(R.id.tvProfileName).text = member.fullName
                    findViewById<TextView>(R.id.tvProfileDetails).text =
                        listOfNotNull(member.email, member.role, "User id: $userId").joinToString("\n")
                    Glide.with(this@ProfileActivity).load(member.userImage).placeholder(R.drawable.fugu_ic_channel_icon)
                        .into(findViewById<ImageView>(R.id.ivProfileImage))
                }

                // Failures are ignored, so the intent-based name and details stay on screen.
                override fun failure(error: APIError?) {}
            })
    }
}
