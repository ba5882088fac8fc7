/*
 * Applies a poll vote from a socket JSON payload: the parsed result replaces the messagesMap entry
 * for the payload's muid, the message is written into diffUtilMessageList at that entry's
 * messageIndex, and the adapter gets a fresh cloned list.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.ParsePollVote

import org.json.JSONObject

internal class PollVoteUpdate(
    private val listener: ChatSocketCallback,
    private val messageJson: JSONObject,
    private val message: Message
) : Runnable {
    override fun run() {
        // Any exception, such as a missing muid key or null messageIndex, ends the update
        // silently; the map entry may already have been replaced by then.
        try {
            with(listener) {
                activity.messagesMap[messageJson.getString("muid")] = ParsePollVote().parsePollVote(messageJson, message)
                activity.also {
                    // The slot index comes from the newly stored map entry, but the value written
                    // there is the message argument.
                    it.diffUtilMessageList[(it.messagesMap[messageJson.getString("muid")] as Message).messageIndex!!] = message
                    it.messageList = ArrayList()

                    for (msg in it.diffUtilMessageList) {
                        it.messageList.add(msg.clone() as Message)
                    }

                    it.messageAdapter?.updateMessageList(it.messageList)

                }
            }
        } catch (_: Exception) {
        }
    }
}
