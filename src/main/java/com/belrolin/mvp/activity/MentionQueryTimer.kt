/*
 * Debounces mention lookups. When the countdown ends, the query is matched against the chat's
 * members and both mention adapters are refilled, or members are requested when none are loaded.
 * Long queries in large chats go to a server search, short ones are filtered locally, and a blank
 * query clears the adapters. A last pass offers the full member list when the message or imageText
 * ends in a bare @. isApiBeingHit is shared by reference, so the caller can see a search in
 * flight.
 */
package com.belrolin.mvp.activity

import android.os.CountDownTimer
import android.text.TextUtils

import com.belrolin.mvp.model.Member

import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * query may be null or blank. millisInFuture sets the debounce delay, and onTick does nothing.
 */
internal class MentionQueryTimer(private val chatActivity: ChatActivity, private val query: String?, private val isApiBeingHit: Ref.BooleanRef
                                 , millisInFuture: Long, countDownInterval: Long)
    : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {

        var k: Int
        var filteredMembers = ArrayList<Member>()
        // The trim drops every char up to ' ', so a query of only spaces counts as empty and
        // reaches the clearing branch below.
        if (!TextUtils.isEmpty(query?.trim { it <= ' ' })) {
                 val queryLower = query?.lowercase(Locale.US)


                // Adapters and the mention list are views, so this work is posted to the UI
                // thread. runOnUiThread runs it at once only when already on that thread.
                chatActivity.runOnUiThread {
                    if (!chatActivity.membersList.isEmpty()) {
                        // A server search happens only for queries of two or more characters that
                        // don't start with searchPrefix, when userCount exceeds userPageSize. For
                        // example, "jo" with 120 users and a page size of 50 calls apiUserSearch,
                        // while "j" is filtered locally.
                        if (queryLower!!.length > 1
                                && !queryLower.startsWith(chatActivity.searchPrefix)
                                && chatActivity.userCount > chatActivity.userPageSize) {


                            // Raised before the request and lowered in onSuccess, so the caller
                            // can tell a search is pending.
                            isApiBeingHit.element = true
                            chatActivity.apiUserSearch(queryLower, object : ChatActivity.UserSearchApi {
                                override fun onSuccess(memberList: ArrayList<Member>) {
                                    isApiBeingHit.element = false

                                    filteredMembers = ArrayList()
                                    filteredMembers.addAll(memberList)
                                    if (!filteredMembers.isEmpty()) {
                                        chatActivity.usersAdapter?.clear()
                                        chatActivity.usersAdapterImage?.clear()

                                        // The adapters get the original query, not the lowercased
                                        // one.
                                        chatActivity.usersAdapter?.setCurrentQuery(query)
                                        chatActivity.usersAdapterImage?.setCurrentQuery(query)
                                        chatActivity.usersAdapter?.addAll(filteredMembers)
                                        chatActivity.usersAdapterImage?.addAll(filteredMembers)
                                        chatActivity.showMentionsList(true)
                                    } else {
                                        chatActivity.showMentionsList(false)
                                    }
                                }
                            })
                        } else {

                            filteredMembers = ArrayList()

                            // While isMentionClicked is set, local filtering is skipped. The
                            // empty-query branch below resets it.
                            if (!chatActivity.isMentionClicked) {
                                if (query!!.length > 0) {


                                    for (m in chatActivity.membersList) {
                                        // Case-insensitive substring match: the name is lowercased
                                        // without locale rules, the query with Locale.US.
                                        if (m.name.lowercase().contains(queryLower!!)) {
                                            filteredMembers.add(m)
                                        }
                                    }

                                    if (!filteredMembers.isEmpty()) {
                                        chatActivity.usersAdapter?.clear()
                                        chatActivity.usersAdapterImage?.clear()
                                        chatActivity.usersAdapter?.setCurrentQuery(query)
                                        chatActivity.usersAdapterImage?.setCurrentQuery(query)
                                        chatActivity.usersAdapter?.addAll(filteredMembers)
                                        chatActivity.usersAdapterImage?.addAll(filteredMembers)
                                        chatActivity.showMentionsList(true)
                                    } else {
                                        chatActivity.showMentionsList(false)
                                    }
                                }
                            }

                        }
                    } else if (chatActivity.chatType == 7) {
                        if (chatActivity.conversation.otherUserType != 5) {
                            chatActivity.apiGetMembers()
                        }
                    } else {
                        chatActivity.apiFetchMembers()
                    }
                }


            }

            // Runs on the timer's own thread, outside the posted block. It resets isMentionClicked
            // and leaves both adapters empty with the blank query set.
            if (TextUtils.isEmpty(query?.trim { it <= ' ' })) {
            chatActivity.isMentionClicked = false
            filteredMembers = ArrayList()
            chatActivity.isMentionClicked = false
            chatActivity.usersAdapter?.clear()
            chatActivity.usersAdapterImage?.clear()

            chatActivity.usersAdapter?.setCurrentQuery(query)
            chatActivity.usersAdapterImage?.setCurrentQuery(query)
            chatActivity.usersAdapter?.addAll(filteredMembers)
            chatActivity.usersAdapterImage?.addAll(filteredMembers)
        }

        val imageTextLen: Int
        val textMsgLen: Int

        textMsgLen = chatActivity.etMessage.text!!.length
        imageTextLen = chatActivity.imageText.length

        // There must be text in etMessage or imageText before its last character can be read.
        // etMessage is checked first.
        if (textMsgLen != 0 || imageTextLen > 0) {

            val lastChar: String?
            if (textMsgLen != 0) {
                lastChar = chatActivity.etMessage.text!![chatActivity.etMessage.text!!.length - 1].toString()
            } else {
                lastChar = chatActivity.imageText[chatActivity.imageText.length - 1].toString()
            }
            // A trailing @ together with a query that is empty after trimming offers the whole
            // member list instead of a filtered one.
            if (lastChar.equals("@", ignoreCase = true) && query != null) {
                // trim whitespace from both ends of the query
                k = query.length - 1
                // i moves past leading whitespace, then k moves back past trailing whitespace. For
                // example, " a " gives i=1, k=1 and subSequence "a".
                var i = 0
                var endIndex = false
                while (i <= k) {
                    val value = if (endIndex == false) i else k
                    if (query[value] <= ' ') {
                        if (endIndex == false) {
                            i++
                        } else {
                            k--
                        }
                    } else if (endIndex == false) {
                        endIndex = true
                    } else {
                        break
                    }
                }
                if (query.subSequence(i, k + 1) .toString().isEmpty()) {
                    // If members are loaded, all of them are shown. Otherwise nothing happens for
                    // chatType 7 with otherUserType 5, and members are requested through
                    // apiGetMembers or apiFetchMembers depending on chatType.
                    if (!chatActivity.membersList.isEmpty()) {
                        filteredMembers.clear()
                        filteredMembers.addAll(chatActivity.membersList)
                        if (!filteredMembers.isEmpty()) {
                            chatActivity.usersAdapter?.clear()
                            chatActivity.usersAdapterImage?.clear()

                            chatActivity.usersAdapter?.setCurrentQuery(query)
                            chatActivity.usersAdapterImage?.setCurrentQuery(query)
                            chatActivity.usersAdapter?.addAll(filteredMembers)
                            chatActivity.usersAdapterImage?.addAll(filteredMembers)
                            chatActivity.showMentionsList(true)
                        } else {
                            chatActivity.showMentionsList(false)
                        }

                    } else if (chatActivity.chatType == 7 && chatActivity.conversation.otherUserType != null && chatActivity.conversation.otherUserType == 5) {

                    } else {
                        if (chatActivity.chatType == 7) {
                            chatActivity.apiGetMembers()
                        } else {
                            chatActivity.apiFetchMembers()
                        }
                    }
                }
            }
        }
    }

}
