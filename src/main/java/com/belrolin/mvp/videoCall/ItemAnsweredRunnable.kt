/*
 * Builds and shows a dimmed, cancelable dialog of quick-reply options for the current call. It
 * also prepares one ChatActivity intent that all five option listeners share. The intent carries a
 * FuguConversation, serialized to JSON under "conversation" and filled with the call's channelId
 * and the signed-in workspace user's name and ids. Each listener receives this runnable and that
 * same intent, and then calls activity.startChatActivity with its own text.
 */
package com.belrolin.mvp.videoCall

import android.app.Dialog
import android.content.Intent
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.utils.StringUtil

class ItemAnsweredRunnable(val activity: FuguCallActivity) : Runnable {
    override fun run() {
        val dialog =
            Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_call_options)
        val layoutParams = dialog.window!!.attributes
        // The 0.5 dim level takes effect only because FLAG_DIM_BEHIND is added below.
        layoutParams.dimAmount = 0.5f
        dialog.window!!.attributes = layoutParams
        dialog.window!!
            .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        if (dialog.window != null)
            dialog.window!!
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // These casts throw if the layout lacks any of these ids or declares a different view
        // type.
        val option_one = dialog.findViewById(R.id.option_one) as AppCompatTextView
        val option_two = dialog.findViewById(R.id.option_two) as AppCompatTextView
        val option_three = dialog.findViewById(R.id.option_three) as AppCompatTextView
        val option_four = dialog.findViewById(R.id.option_four) as AppCompatTextView
        val custom_action = dialog.findViewById(R.id.custom_action) as AppCompatTextView
        val intent = Intent(activity, ChatActivity::class.java)
        var conversation = FuguConversation()
        conversation.businessName = ""
        conversation.label = ""
        conversation.isOpenChat = true
        conversation.channelId = activity.videoCallModel?.channelId
        conversation.chat_type = 2
        // User fields come from the workspace at the current signed-in position; a null anywhere
        // in this chain throws, and so does an out-of-range position.
        conversation.userName = StringUtil.toCamelCase(CommonData.getCommonResponse()!!.data!!.workspacesInfo!![CommonData.getCurrentSignedInPosition()].fullName)
        conversation.userId = CommonData.getCommonResponse()!!.data!!.workspacesInfo!![CommonData.getCurrentSignedInPosition()].userId
        conversation.enUserId = CommonData.getCommonResponse()!!.data!!.workspacesInfo!![CommonData.getCurrentSignedInPosition()].enUserId
        conversation.unreadCount = 0
        intent.putExtra(
            "conversation",
            Gson().toJson(conversation, FuguConversation::class.java)
        )
        // With CLEAR_TOP, if a ChatActivity already runs in the task, the activities above it are
        // closed and it receives this intent.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        option_one.setOnClickListener(AnswerOptionOneListener(this, intent))
        option_two.setOnClickListener(AnswerOptionTwoListener(this, intent))
        option_three.setOnClickListener(AnswerOptionThreeListener(this, intent))
        option_four.setOnClickListener(AnswerOptionFourListener(this, intent))
        custom_action.setOnClickListener(CustomActionListener(this, intent))
        dialog.show()
    }

}
