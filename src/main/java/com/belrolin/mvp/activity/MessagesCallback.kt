/*
 * Applies a get-messages response to ChatActivity. On success it sets the paging flag, the user's
 * role and the reply restrictions on the activity, then hands the page to ApiGetMessagesCallback
 * and copies the response. It saves the list on a worker thread and queues three follow-up tasks
 * on the UI thread. On failure it shows the retry bar, wired to MessagesRetryClickListener.
 */
package com.belrolin.mvp.activity

import android.view.View
import com.belrolin.mvp.model.FuguGetMessageResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

/** Result of one get-messages page: rows are built and saved, then starred messages are loaded. */
class MessagesCallback(val activity: ChatActivity, val isToBeScrolled: Boolean) : ResponseResolver<FuguGetMessageResponse>() {

    override fun success(fuguGetMessageResponse: FuguGetMessageResponse?) {
        activity.llRetry.visibility = View.GONE
        // A null body takes the failure path, so the user gets the retry bar instead of an empty
        // page.
        val response = fuguGetMessageResponse ?: return failure(null)
        val firstPage = activity.pageSize == 1
        val messages = response.data?.messages ?: ArrayList()
        // Paging continues only while a page comes back full: 20 messages with pageSize 20 keeps
        // it open, 12 closes it, and a missing pageSize counts as 1.
        activity.setHasMoreMessages(messages.size >= (response.data?.pageSize ?: 1))
        // The channel's settings for this user: role, who may send (the bar and the threads) and notification level.
        activity.setUserRole(response.data?.userChannelRole ?: activity.userRole)
        activity.messageAdapter?.onlyAdminCanReply = response.data?.onlyAdminCanMessage == true
        activity.llCannotReply.visibility = if (response.data?.onlyAdminCanMessage == true && activity.userRole != "ADMIN") View.VISIBLE else View.GONE
        activity.notificationLevel = response.data?.notification
        ApiGetMessagesCallback(activity).setMessages(messages, firstPage)
        MessageCopyRunnable(this, response).run()
        Thread(if (firstPage) SaveDiffUtilMessagesRunnable(this) else SaveMessageListRunnable(this)).start()
        activity.runOnUiThread(MessagesCompletedRunnable(this))
        activity.runOnUiThread(MessagesWorkspaceRunnable(this))
        activity.runOnUiThread(SendCustomMessageRunnable(this))
    }

    override fun failure(error: APIError?) {
        // Paging stays open after a failure so the same page can be requested again.
        activity.setHasMoreMessages(true)
        activity.progressBar.visibility = View.GONE
        activity.llRetry.visibility = View.VISIBLE
        activity.llRetry.setOnClickListener(MessagesRetryClickListener(this))
        activity.runOnUiThread(MessagesFailureRunnable(this))
    }
}
