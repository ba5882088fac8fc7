/*
 * Opens the file attached to a tapped message through MessageAdapter.FileOpen.openFile. It uses
 * the first non-empty value of sentFilePath, filePath and image_url, in that order, so at most one
 * file is opened per tap. Inside a ChatActivity nothing happens while its state is 2. Any
 * exception thrown while building the File or opening it is printed and swallowed, so a bad path
 * leaves the screen unchanged.
 */
package com.belrolin.mvp.adapter

import android.text.TextUtils
import com.belrolin.mvp.activity.ChatActivity
import java.io.File

internal class FileClickRunnable(private val listener: FileClickListener) : Runnable {

    override fun run() {
        if (listener.adapter.isChatActivity()) {
            // The cast to ChatActivity relies on isChatActivity() having just returned true.
            if (((listener.adapter.mContext) as ChatActivity).state != 2) {
                try {
                    // When sentFilePath is non-empty, filePath and image_url are not looked at,
                    // even if opening this one fails.
                    if (!TextUtils.isEmpty(listener.message.sentFilePath)) {
                        val file = File(listener.message.sentFilePath)
                        // This repeats the emptiness test on the File's string form of the path
                        // checked above.
                        if (!TextUtils.isEmpty(file.toString()))
                            MessageAdapter.FileOpen.openFile(listener.adapter.mContext, file)
                    } else if (!TextUtils.isEmpty(listener.message.filePath)) {
                        val file = File(listener.message.filePath)
                        if (!TextUtils.isEmpty(file.toString()))
                            MessageAdapter.FileOpen.openFile(listener.adapter.mContext, file)
                    } else if (!TextUtils.isEmpty(listener.message.image_url)) {
                        val file = File(listener.message.image_url)
                        if (!TextUtils.isEmpty(file.toString()))
                            MessageAdapter.FileOpen.openFile(listener.adapter.mContext, file)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // Outside a ChatActivity the same lookup runs with no state check.
            try {
                if (!TextUtils.isEmpty(listener.message.sentFilePath)) {
                    val file = File(listener.message.sentFilePath)
                    if (!TextUtils.isEmpty(file.toString()))
                        MessageAdapter.FileOpen.openFile(listener.adapter.mContext, file)
                } else if (!TextUtils.isEmpty(listener.message.filePath)) {
                    val file = File(listener.message.filePath)
                    if (!TextUtils.isEmpty(file.toString()))
                        MessageAdapter.FileOpen.openFile(listener.adapter.mContext, file)
                } else if (!TextUtils.isEmpty(listener.message.image_url)) {
                    val file = File(listener.message.image_url)
                    if (!TextUtils.isEmpty(file.toString()))
                        MessageAdapter.FileOpen.openFile(listener.adapter.mContext, file)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
