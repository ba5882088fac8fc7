package com.belrolin.mvp.videoCall

import com.google.gson.annotations.SerializedName

/**
 * One 1:1 call: its channel, AUDIO or VIDEO, its muid and the other party. An incoming call is
 * read straight from the caller's VIDEO_OFFER signal, which also carries the offer's sdp.
 */
class VideoCallModel(
    @SerializedName("channel_id") var channelId: Long? = null,
    @SerializedName("call_type") var callType: String? = null,
    var muid: String? = null,
    @SerializedName("full_name") var fullName: String? = null,
    @SerializedName("user_thumbnail_image") var userImage: String? = null,
    @SerializedName("user_id") var userId: Long? = null,
    var sdp: String? = null
)
