package com.belrolin.mvp.utils

import android.content.Context
import android.content.Intent
import com.belrolin.mvp.service.OngoingCallService
import com.belrolin.mvp.service.VideoCallService
import com.belrolin.mvp.videoCall.WebRTCCallConstants

/** Stops the running call's services; with sendHangup the other side is first told of the hang-up. */
fun stopCallForegroundService(context: Context, sendHangup: Boolean) {
    if (sendHangup) VideoCallService.current?.sendSignal(WebRTCCallConstants.VideoCallType.CALL_HUNG_UP)
    context.stopService(Intent(context, OngoingCallService::class.java))
    context.stopService(Intent(context, VideoCallService::class.java))
}
