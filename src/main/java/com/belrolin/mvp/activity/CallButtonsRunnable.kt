/*
 * Toggles the chat screen's call controls by whether OngoingCallService is running. While it runs,
 * the audio and video buttons stop handling clicks and an entry back into the call appears.
 * Otherwise the buttons send clicks back to the activity itself.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.view.View

import com.belrolin.mvp.service.OngoingCallService
import com.belrolin.mvp.util.GeneralFunctions
import com.belrolin.mvp.videoCall.FuguCallActivity

/**
 * Changes the activity's views directly, and Android views may only be changed on the main thread,
 * so run has to execute there.
 */
internal class CallButtonsRunnable(private val chatActivity: ChatActivity) : Runnable {

    override fun run() {
        // During a running call, both call buttons ignore clicks and are dimmed to half opacity,
        // and tvReturnCall shows and opens FuguCallActivity.
        if (GeneralFunctions().isMyServiceRunning(OngoingCallService::class.simpleName, chatActivity)) {
            chatActivity.tvReturnCall.visibility = View.VISIBLE
            chatActivity.ivVideoCall.setOnClickListener(null)
            chatActivity.ivAudioCall.setOnClickListener(null)
            chatActivity.ivVideoCall.alpha = 0.5f
            chatActivity.ivAudioCall.alpha = 0.5f
            chatActivity.tvReturnCall.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(chatActivity, FuguCallActivity::class.java)
                    chatActivity.startActivity(intent)
                }
            })
        } else {
            chatActivity.tvReturnCall.visibility = View.GONE
            // The activity is the listener for both buttons, so its onClick has to tell them
            // apart. This restores what the running-call branch cleared.
            chatActivity.ivAudioCall.setOnClickListener(chatActivity)
            chatActivity.ivVideoCall.setOnClickListener(chatActivity)
            chatActivity.ivVideoCall.alpha = 1f
            chatActivity.ivAudioCall.alpha = 1f
        }

    }
}
