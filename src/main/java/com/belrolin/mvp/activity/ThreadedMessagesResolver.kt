/*
 * Turns a successful thread response into the inner chat screen's state, all of it stored on the
 * FuguInnerChatActivity passed in. It copies the parent message into chatActivity.message and
 * merges in local database state, then sets the reply bar and the follow menu. Next it builds
 * fuguThreadMessageList in order: the parent, day headers with their replies, then pending unsent
 * replies for this thread. Finally it installs a fresh MessageAdapter with a retry listener.
 * mMessageIndices maps day strings and muids to list positions, and failure only hides the loading
 * bar.
 */
package com.belrolin.mvp.activity

import android.app.Activity
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout

import com.belrolin.mvp.R
import com.belrolin.mvp.adapter.MessageAdapter
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.model.innerMessage.ThreadedMessagesResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.util.FormatStringUtil
import com.belrolin.mvp.util.Log
import com.belrolin.mvp.utils.DateUtils

import java.io.File
import java.util.regex.Pattern

/**
 * muid is the parent message's id. It is used for cache lookups and to decide which unsent replies
 * belong to this thread; showProgress and cancelable are passed unchanged to ResponseResolver.
 */
class ThreadedMessagesResolver(val chatActivity: FuguInnerChatActivity,
                               val muid: String,
    mActivity: Activity, showProgress:Boolean?=null, cancelable:Boolean?=null) :
        ResponseResolver<ThreadedMessagesResponse>(mActivity, showProgress, cancelable) {
    override fun success(threadedMessagesResponse: ThreadedMessagesResponse) {
        // The menu is cleared first so the follow or unfollow menu inflated further down is never
        // added on top of an earlier one.
        chatActivity.toolbar!!.menu.clear()
        chatActivity.fuguThreadMessageList = ArrayList()
        try {
            // If other_user_type is null, the !! throws and the empty catch leaves userType at its
            // previous value.
            chatActivity.userType = (threadedMessagesResponse?.data?.other_user_type)!!
        } catch (e: Exception) {
        }

        // For chat_type 2 the title is left as it is; otherwise the response label is used, or
        // "Message" when the label is empty.
        if (chatActivity.conversation!!.chat_type != 2) {
            if (!TextUtils.isEmpty(threadedMessagesResponse?.data?.label))
                chatActivity.tvTitle!!.text = threadedMessagesResponse?.data?.label
            else
                chatActivity.tvTitle!!.text = "Message"
        }

        try {
            // The adapter may not exist yet on first load, so a failure here is swallowed; the
            // call is repeated once the new adapter is built.
            chatActivity.fuguMessageAdapter!!.updateUserType(chatActivity.userType)
        } catch (e: Exception) {
        }

        // A response without a parent message throws here, before any list is built.
        val messageInfo = threadedMessagesResponse?.data?.message!!
         chatActivity.message = Message()

        chatActivity.message?.message = messageInfo.message
        chatActivity.message?.sentAtUtc = messageInfo?.dateTime
        val userReaction = messageInfo.userReaction
        userReaction.getReaction().sortWith(ReactionComparator)


        // getFormattedString returns at least two strings: index 0 becomes alteredMessage and
        // index 1 becomes formattedMessage.
        val strings = FormatStringUtil.FormatString.getFormattedString(chatActivity.message!!.message)
        chatActivity.message?.alteredMessage = strings.get(0)
        chatActivity.message?.formattedMessage = strings.get(1)
        chatActivity.message?.userReaction = userReaction
        chatActivity.message?.fromName = messageInfo?.fullName
        chatActivity.message?.id = messageInfo?.id!!.toLong()

        chatActivity.message?.email = messageInfo.email
        chatActivity.message?.userId = messageInfo?.userId!!.toLong()

        chatActivity.message?.muid = messageInfo.muid

        chatActivity.message?.messageType = messageInfo?.messageType!!
        chatActivity.message?.thumbnailUrl = messageInfo.thumbnailUrl
        chatActivity.message?.image_url = messageInfo.imageUrl
        chatActivity.message?.url = messageInfo.url
        // The extension is whatever follows the last dot, e.g. ".../docs/report.pdf" gives "pdf".
        // A url with no dot yields the whole url.
        val temp = messageInfo?.url!!.split(Pattern.quote(".").toRegex()).toTypedArray()
        val fileExtension = temp[temp.size - 1]
        chatActivity.message?.fileExtension = fileExtension
        chatActivity.message?.fileSize = messageInfo.fileSize
        chatActivity.message?.fileName = messageInfo.fileName
        chatActivity.message?.userImage = messageInfo.userImage
        chatActivity.message?.threadMessageCount = threadedMessagesResponse?.data?.threadMessage!!.size

        chatActivity.message?.messageState = messageInfo?.messageState!!
        chatActivity.message?.userType = messageInfo?.userType!!
        // This cached path is a first guess; the database match below may replace it and set
        // download status from it.
        chatActivity.message?.filePath=CommonData.getCachedFilePath(messageInfo.url!!,muid!!)

        // Only the first stored message whose uuid equals the parent's muid is used, because the
        // loop breaks after it.
        val messages = ChatDatabase.getMessageList(chatActivity.channelId)

        for(i in messages.indices){
            if (messages.get(i).uuid == messageInfo.muid) {
                chatActivity.message?.isStarred = messages.get(i).isStarred

                val messageUser = chatActivity.intent.getSerializableExtra("message") as Message?
                if (chatActivity.intent.getIntExtra("isFromChatActivity", 0) == 1) {
                    chatActivity.message?.downloadStatus= messageUser?.downloadStatus ?: 1
                    chatActivity.message?.downloadId =
                            chatActivity.intent.getIntExtra("downloadId", 0)
                } else {
                    // Otherwise a non-empty cached path for the stored row marks the file as
                    // completed, and status 0 is used when nothing is cached.
                    if (!TextUtils.isEmpty(CommonData.getCachedFilePath(messages.get(i).url, messages.get(i).muid)))
                    {
                        chatActivity.message?.filePath = CommonData.getCachedFilePath(messages.get(i).url, messages.get(i).muid)
                        chatActivity.message?.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                        chatActivity.message?.uploadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                    }
                    else {
                        chatActivity.message?.downloadStatus=0
                    }
                }
                Log.i("downloadStatus", messages.get(i).downloadStatus.toString() + "")
                // uploadStatus is always taken from the stored row last, replacing any value set
                // in the branches above.
                chatActivity.message?.uploadStatus=messages.get(i).uploadStatus
                break
            }
        }
        // messageState 0 is the same state that turns replies into deleted rows below; the input
        // bar is hidden and the cannot-reply text shown.
        if (messageInfo?.messageState == 0) {
            chatActivity.llMessageLayout!!.visibility = View.GONE
            chatActivity.tvCannotReply!!.visibility = View.VISIBLE

            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.ABOVE, R.id.tvCannotReply)
            params.addRule(RelativeLayout.BELOW, R.id.my_toolbar)

        } else {
            // userType 7 in a chat_type 7 conversation hides only the input bar and leaves
            // tvCannotReply untouched.
            if (chatActivity.message?.userType == 7 && chatActivity.conversation.chat_type == 7) {
                chatActivity.llMessageLayout!!.visibility = View.GONE
            } else if (chatActivity.intent.hasExtra("only_admin_can_message")) {
                chatActivity.only_admin_can_message=chatActivity.intent.getBooleanExtra("only_admin_can_message",false)
                if (chatActivity.intent.getBooleanExtra("only_admin_can_message",false) == false) {

                    chatActivity.llMessageLayout!!.visibility = View.VISIBLE
                    chatActivity.tvCannotReply!!.visibility = View.GONE
                }
                else {
                    if (chatActivity.intent.getBooleanExtra("only_admin_can_message",false) == true &&  chatActivity.userRole == "ADMIN") {

                        chatActivity.llMessageLayout!!.visibility = View.VISIBLE
                        chatActivity.tvCannotReply!!.visibility = View.GONE
                    } else {
                        chatActivity.llMessageLayout!!.visibility = View.GONE
                        chatActivity.tvCannotReply!!.visibility = View.VISIBLE
                    }
                }

            }
        }

        LoadThreadTask(this).start()



        // Follow status 0 inflates follow_menu and 1 inflates unfollow_menu. Any other value shows
        // unfollow_menu when the parent's author is the current user, comparing both ids as Long.
        if (chatActivity.conversation.chat_type != 2 && chatActivity.showToolbar) {
            if (threadedMessagesResponse?.data?.userFollowingStatus == 0) {
                chatActivity.toolbar!!.inflateMenu(R.menu.follow_menu)
            } else if (threadedMessagesResponse?.data?.userFollowingStatus == 1) {
                chatActivity.toolbar!!.inflateMenu(R.menu.unfollow_menu)
            } else {
                if(chatActivity.message?.userId!!.toLong()==chatActivity.myUserId.toLong())
                    chatActivity.toolbar!!.inflateMenu(R.menu.unfollow_menu)
                else
                    chatActivity.toolbar!!.inflateMenu(R.menu.follow_menu)
            }
        }


        val threadedMessageList = threadedMessagesResponse?.data?.threadMessage
        chatActivity.fuguThreadMessageList = ArrayList()
        // The parent's row type depends on its message type; other types keep whatever rowType the
        // new Message has.
        when (chatActivity.message?.messageType) {
            FuguAppConstant.TEXT_MESSAGE -> chatActivity.message?.rowType = chatActivity.TEXT_MESSAGE_THREAD

            FuguAppConstant.IMAGE_MESSAGE -> chatActivity.message?.rowType = chatActivity.IMAGE_MESSAGE_THREAD

            FuguAppConstant.VIDEO_MESSAGE -> chatActivity.message?.rowType = chatActivity.VIDEO_MESSAGE_THREAD

            FuguAppConstant.FILE_MESSAGE -> chatActivity.message?.rowType = chatActivity.FILE_MESSAGE_THREAD
        }

        // The parent goes in at index 0, so headers and replies always follow it.
        chatActivity.fuguThreadMessageList!!.add(0, chatActivity.message!!)

        chatActivity.runOnUiThread(UpdateThreadUiTask(this))
        val size = threadedMessageList!!.size
        var prevDate = ""
        // A header row is added whenever a reply's local day string differs from the previous one,
        // compared ignoring case. For example, replies at 23:50 on one day and 00:10 the next
        // produce two headers, and dateItemCount rises by two.
        for (i in 0 until size) {
            var message: Message

            val data = threadedMessageList[i]


            val utcTime = chatActivity.dateUtils!!.convertToLocal(data.dateTime)
            val day = DateUtils.getDate(utcTime)

            if (!prevDate.equals(day, ignoreCase = true)) {

                message = Message()
                message.sentAtUtc = day
                message.rowType = chatActivity.HEADER_ITEM
                // The header's position is the list size before it is added, i.e. the index it
                // will occupy, keyed by the day string.
                chatActivity.mMessageIndices.put(day, chatActivity.fuguThreadMessageList!!.size)
                chatActivity.fuguThreadMessageList!!.add(message)
                prevDate = day
                chatActivity.dateItemCount += 1
            }

            // Unknown message types stay TEXT_MESSAGE_SELF. For known types, self versus other
            // comes from comparing the reply's userId as text with myUserId.
            var type = chatActivity.TEXT_MESSAGE_SELF

            when (data?.messageType) {
                FuguAppConstant.TEXT_MESSAGE -> {
                    type = chatActivity.TEXT_MESSAGE_OTHER
                    if (data?.userId.toString() == chatActivity.myUserId) {
                        type = chatActivity.TEXT_MESSAGE_SELF
                    }
                }
                FuguAppConstant.IMAGE_MESSAGE -> {
                        type = if (data?.userId.toString() == chatActivity.myUserId)
                            chatActivity.IMAGE_MESSAGE_SELF
                        else
                            chatActivity.IMAGE_MESSAGE_OTHER

                    }
                    FuguAppConstant.VIDEO_MESSAGE -> {
                        type = if (data?.userId.toString() == chatActivity.myUserId)
                            chatActivity.VIDEO_MESSAGE_SELF
                        else
                            chatActivity.VIDEO_MESSAGE_OTHER

                    }
                    FuguAppConstant.FILE_MESSAGE -> {
                        type = if (data?.userId.toString() == chatActivity.myUserId)
                            chatActivity.FILE_MESSAGE_SELF
                        else
                            chatActivity.FILE_MESSAGE_OTHER
                    }
                }

            // Recorded before the add, so the index is the reply's own position; both the deleted
            // and normal branches below add exactly one row.
            chatActivity.mMessageIndices.put(data.threadMuid,
                    chatActivity.fuguThreadMessageList.size)
            message = Message(data?.threadMessageId?.toLong()!!, data.fullName, data.userId,
                    data.message, data.dateTime, type, 1,
                    i, data.imageUrl, data.thumbnailUrl, data?.messageType!!, true,
                    data.threadMuid, 0,data.email,data.url)
            message.threadMessageClick=false

            message.isStarred = data.isStarred
            message.fileName=data.fileName
            val strings = FormatStringUtil.FormatString.getFormattedString(message.message)
            message.alteredMessage = strings.get(0)
            message.formattedMessage = strings.get(1)
            if(data?.userReaction != null) {
                val userReaction = data?.userReaction
                 // Reactions are sorted in place on the response object, then the same object is
                 // attached to the row.
                 data?.userReaction!!.getReaction().sortWith(UserReactionComparator)
                message.userReaction = userReaction
            }

            // Images start with download 0, upload 3 and the server-given dimensions.
            if (message.messageType == FuguAppConstant.IMAGE_MESSAGE) {
                message.downloadStatus=0
                message.uploadStatus = 3
                message.imageWidth = data?.imageWidth
                message.imageHeight = data?.imageHeight

            }

            if (message.messageType == FuguAppConstant.VIDEO_MESSAGE) {

                message.fileName = data.fileName
                message.fileSize = data.fileSize
                message.filePath=CommonData.getCachedFilePath(data.url,data.threadMuid)

            }
            // This step overrides the statuses set above: a non-empty filePath gives 3/3 and an
            // empty one gives 0/0.
            if (!TextUtils.isEmpty(message.filePath)) {
                message.uploadStatus = 3
                message.downloadStatus = 3
            } else {
                message.uploadStatus = 0
                message.downloadStatus = 0
            }

            message.fileSize=data.fileSize
            message.fileName=data.fileName
            message.sharableImage_url=data.imageUrl
            message.sharableThumbnailUrl=data.thumbnailUrl
            message.userType = data.userType
            message.chatType = chatActivity.conversation.chat_type
            message.messageState = data?.messageState!!

            try{
                // File and video rows get their extension and a status from the cache check:
                // completed when a cached copy exists, failed when it does not. Any exception here
                // is printed, and the row is still added.
                if(data?.messageType==FuguAppConstant.FILE_MESSAGE || data?.messageType==FuguAppConstant.VIDEO_MESSAGE) {
                    val temp = data?.url!!.split("\\.".toRegex()).toTypedArray()
                   message.fileExtension=(temp[temp.size - 1])
                    message.fileName = (data.fileName)
                    message.fileSize = (data.fileSize)

                    if (!TextUtils.isEmpty(CommonData.getCachedFilePath(data.url, data.threadMuid))) {

                        message.filePath = (CommonData.getCachedFilePath(data.url, data.threadMuid))
                        message.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                        message.uploadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                    }
                    else{
                        message.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus
                        message.uploadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus

                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            // Deleted replies keep their content but switch to the deleted row type, chosen by
            // whether the computed type was a SELF type.
            if (data?.messageState==0) {

                if (type == chatActivity.TEXT_MESSAGE_SELF || type == chatActivity.IMAGE_MESSAGE_SELF ||
                        type == chatActivity.VIDEO_MESSAGE_SELF || type == chatActivity.FILE_MESSAGE_SELF) {

                    message.rowType=chatActivity.MESSAGE_DELETED_SELF
                }
                else
                    message.rowType=chatActivity.MESSAGE_DELETED_OTHER

                if (message.messageType == FuguAppConstant.IMAGE_MESSAGE) {
                    // Remove the locally cached image of a deleted message
                    try {
                        val url = data.imageUrl

                        // The cached name is fileName_muid.ext with png mapped to jpg. For
                        // example, fileName "pic", muid "m1" and a url ending ".PNG" give
                        // "pic_m1.jpg" under getDirectory("jpg").
                        val tempUrl = url.split(Pattern.quote(".").toRegex()).toTypedArray()
                        var fileExt = tempUrl[tempUrl.size - 1]
                        if (fileExt.lowercase() == "png")
                            fileExt = "jpg"
                        val dest = message.fileName + "_" + message.muid + "." + fileExt
                        val cachedFile = File(chatActivity.getDirectory(fileExt) + "/" + dest)

                        if (cachedFile.exists()) {
                            cachedFile.delete()
                            // The adapter's image list is only updated when a cached file actually
                            // existed and was deleted.
                            chatActivity.fuguMessageAdapter?.deleteImageFromImageList(message.id.toString())

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }


                chatActivity.fuguThreadMessageList!!.add(message)


            }

            else
                chatActivity.fuguThreadMessageList!!.add(message)
        }


        val retryList = chatActivity.unsentMessageMap.keys
        // The keys are copied so entries can be removed from unsentMessageMap while iterating.
        for (key in ArrayList(retryList)) {
            // A pending message is kept only if its key is not already in the list and its
            // threadMuid equals this thread's muid; every other entry is dropped from the map.
            if (chatActivity.mMessageIndices.get(key) == null) {

                var preSendingMessage: Message = chatActivity.unsentMessageMap.get(key)!!
                if (!TextUtils.isEmpty(preSendingMessage.threadMuid)) {
                    if (preSendingMessage.threadMuid == muid) {
                        // Kept messages are appended after all replies, and their index is
                        // recorded before the add.
                        chatActivity.mMessageIndices.put(key, chatActivity.fuguThreadMessageList.size
                        )
                        // Pending images and videos are marked LOCAL_IMAGE_THREAD with zero
                        // statuses, which the retry listener below treats as needing a resend.
                        if (preSendingMessage.messageType == FuguAppConstant.IMAGE_MESSAGE) {
                            preSendingMessage?.messageStatus=
                                    FuguAppConstant.SendingStatus.LOCAL_IMAGE_THREAD

                            preSendingMessage.uploadStatus = 0
                            preSendingMessage.downloadStatus = 0


                        }

                        if (preSendingMessage.messageType == FuguAppConstant.VIDEO_MESSAGE) {

                            preSendingMessage?.messageStatus=
                                    FuguAppConstant.SendingStatus.LOCAL_IMAGE_THREAD

                            preSendingMessage.uploadStatus = 0
                            preSendingMessage.downloadStatus = 0
                            preSendingMessage.rowType=chatActivity.VIDEO_MESSAGE_SELF
                        }
                        chatActivity.fuguThreadMessageList!!.add(preSendingMessage!!)
                    } else {
                        chatActivity.unsentMessageMap.remove(key)
                    }
                } else {
                    chatActivity.unsentMessageMap.remove(key)

                }
            } else {
                chatActivity.unsentMessageMap.remove(key)
            }
        }
        // The pruned map is stored per channel, so dropped entries do not return on the next load.
        ChatDatabase.setUnsentMessageMapByChannel(chatActivity.channelId,chatActivity.unsentMessageMap)

        // An empty or null business name is replaced with "" before it reaches the adapter.
        if (TextUtils.isEmpty(chatActivity.conversation.businessName))
            chatActivity.conversation.businessName=""

        // Handler() binds to the current thread's Looper, so DelayedUnsentTask runs on that thread
        // about 100 ms later.
        Handler().postDelayed(DelayedUnsentTask(this), 100)

        // A new adapter replaces any previous one, so handlers bound to the old adapter no longer
        // receive this list.
        chatActivity.fuguMessageAdapter = MessageAdapter(chatActivity.fuguThreadMessageList, chatActivity,
                chatActivity.conversation.businessName, chatActivity.channelId, chatActivity
            .getRvMessages(), chatActivity.conversation.chat_type, -1,
            chatActivity.myName, "",muid)

        chatActivity.getRvMessages().setAdapter(chatActivity.fuguMessageAdapter)



        chatActivity.fuguMessageAdapter?.updateThreadMessageList(chatActivity.fuguThreadMessageList!!)
        chatActivity.fuguMessageAdapter?.notifyDataSetChanged()
        chatActivity.pbLoading!!.visibility = View.GONE
        try {
            // userType is pushed again now that the new adapter exists; the earlier call went to
            // the previous adapter, if there was one.
            chatActivity.fuguMessageAdapter!!.updateUserType(chatActivity.userType)
        } catch (e: Exception) {
        }
        // A failed upload or a LOCAL_IMAGE_THREAD/LOCAL_IMAGE_CHAT row is resent as an image with
        // its original muid. Any other row is marked in progress, the adapter list is refreshed,
        // and a download is requested; both download branches do the same steps.
        chatActivity.fuguMessageAdapter?.setOnRetryListener { message, position ->



            if (message.uploadStatus ==
                FuguAppConstant.UploadStatus.UPLOAD_FAILED.uploadStatus || message.messageStatus
                == FuguAppConstant.SendingStatus.LOCAL_IMAGE_THREAD ||
                message.messageStatus == FuguAppConstant.SendingStatus.LOCAL_IMAGE_CHAT) {

                chatActivity.sendImage(FuguAppConstant.IMAGE_MESSAGE, message.filePath, message.muid)
            } else if (message.downloadStatus ==
                FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus) {
                message.downloadStatus=FuguAppConstant.DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus
                chatActivity.fuguMessageAdapter?.updateThreadMessageList(chatActivity.fuguThreadMessageList)


                chatActivity.setupDownloadRequest(message)
            } else {
                message.downloadStatus=FuguAppConstant.DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus
                chatActivity.fuguMessageAdapter?.updateThreadMessageList(chatActivity.fuguThreadMessageList)

                chatActivity.setupDownloadRequest(message)

            }
        }

        chatActivity.etMsg!!.requestFocus()

        // With a true "scroll" extra, ScrollToPositionTask is posted at once. ScrollLayoutListener
        // is also registered if the first scroll has not happened yet.
        if (chatActivity.intent.hasExtra("scroll") && chatActivity.intent.getBooleanExtra("scroll", false)) {
            chatActivity.runOnUiThread(ScrollToPositionTask(this))
        }



        if (chatActivity.intent.hasExtra("scroll") && chatActivity.intent.getBooleanExtra("scroll",
                false) && !chatActivity.isFirstScrollDone) {
            chatActivity.getRvMessages().getViewTreeObserver().addOnGlobalLayoutListener(ScrollLayoutListener)


        }
        // The response's channel role replaces the stored role, and the !! throws if it is absent.
        chatActivity.userRole =
            threadedMessagesResponse.data?.userChannelRole!!
        // The response's only-admins flag overrides the intent-based choice above: any non-ADMIN
        // role loses the input bar and sees the fixed notice. A null flag throws at the !!.
        if (threadedMessagesResponse.data?.isOnlyAdminsCanMessage!! && threadedMessagesResponse.data?.isOnlyAdminsCanMessage == true &&  !chatActivity.userRole.equals("ADMIN")) {


            chatActivity.llMessageLayout!!.visibility = View.GONE
            chatActivity.tvCannotReply!!.visibility = View.VISIBLE
            chatActivity.tvCannotReply!!.text = "Only admins can send messages"
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.ABOVE, R.id.tvCannotReply)
            params.addRule(RelativeLayout.BELOW, R.id.my_toolbar)
        }

    }

    /**
     * On failure nothing in the screen's lists or menu is rebuilt; only the loading indicator is
     * hidden.
     */
    override fun failure(error: APIError) {
        chatActivity.pbLoading!!.visibility = View.GONE
    }
}
