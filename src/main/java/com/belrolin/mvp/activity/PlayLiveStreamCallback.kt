/*
 * Handles a live stream response by calling getLiveStreamUser with the returned token, then
 * opening FuguLiveActivity with the stream id, stream token, mode, name and image. Errors from
 * either call go to chatActivity.showErrorMessage. onFailure does nothing at either step.
 */
package com.belrolin.mvp.activity

import android.content.Intent

import com.belrolin.mvp.data.model.live.LiveStreamResponse
import com.belrolin.mvp.data.model.live.LiveStreamUser
import com.belrolin.mvp.data.network.ApiError
import com.belrolin.mvp.data.network.ResponseResolver
import com.belrolin.mvp.live.FuguLiveActivity
import com.belrolin.mvp.live.LiveRestClient
import com.belrolin.mvp.retrofit.CommonParams

internal class PlayLiveStreamCallback(private val chatActivity: ChatActivity) : ResponseResolver<LiveStreamResponse>() {
    override fun onSuccess(liveStreamResponse: LiveStreamResponse?) {
        CommonParams.Builder()
        // liveStreamResponse is asserted non-null. Its data.token is sent to getLiveStreamUser and
        // later passed on as socket_token.
        val liveStreamUserCallback = LiveRestClient.getApiInterface().getLiveStreamUser(liveStreamResponse!!.data.token)
        liveStreamUserCallback.enqueue(object : ResponseResolver<LiveStreamUser>() {
            override fun onSuccess(liveStreamUser: LiveStreamUser?) {
                val intent = Intent(chatActivity, FuguLiveActivity::class.java)
                intent.putExtra("STREAM_ID", liveStreamUser!!.streamId)
                intent.putExtra("TOKEN", liveStreamUser.streamToken)
                // Only a role of exactly "PUBLISH" gives MODE "publish". Any other role, null
                // included, gives "play".
                if ("PUBLISH" == liveStreamUser.role) {
                    intent.putExtra("MODE", "publish")
                } else {
                    intent.putExtra("MODE", "play")
                }
                intent.putExtra("socket_token", liveStreamResponse.data.token)
                intent.putExtra("name", liveStreamUser.fullName)
                intent.putExtra("image", liveStreamUser.userThumbnailImage)
                chatActivity.startActivity(intent)
            }

            override fun onFailure(throwable: Throwable?) {}

            override fun onError(error: ApiError) {
                chatActivity.showErrorMessage(error.message)
            }
        })
    }

    override fun onFailure(throwable: Throwable) {}

    override fun onError(error: ApiError) {
        chatActivity.showErrorMessage(error.message)
    }
}
