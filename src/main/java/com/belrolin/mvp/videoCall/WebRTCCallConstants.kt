package com.belrolin.mvp.videoCall

/** Keys and values of the call signals that travel over the chat socket. */
object WebRTCCallConstants {
    /** message_type of every call signal. */
    const val VIDEO_CALL = 13
    const val VIDEO_CALL_TYPE = "video_call_type"
    const val DEVICE_PAYLOAD = "device_payload"
    const val DEVICE_ID = "device_id"
    const val SDP = "sdp"
    const val RTC_CANDIDATE = "rtc_candidate"
    const val USER_BUSY = "Busy on another call"
    const val CALL_DECLINED = "Call declined"

    /** The steps of a 1:1 call, sent as video_call_type. */
    enum class VideoCallType { VIDEO_OFFER, VIDEO_ANSWER, NEW_ICE_CANDIDATE, CALL_HUNG_UP, CALL_REJECTED, USER_BUSY }

    /** Conference call signals, sent as video_call_type. */
    enum class JitsiCallType { START_CONFERENCE, REJECT_CONFERENCE }
}
