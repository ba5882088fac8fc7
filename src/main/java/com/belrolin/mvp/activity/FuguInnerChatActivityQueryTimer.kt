/*
 * Runs a delayed mention search: when the countdown finishes, onFinish builds filteredMembers for
 * the text typed after "@" and loads it into the mention adapters. For a non-empty query with
 * members loaded, it either asks the server through apiUserSearch or filters membersList by name
 * locally. With no members loaded, it calls fetchMembers instead. An empty query clears both
 * adapters. Finally, if the last typed character is "@" and the query is blank, every loaded
 * member is offered.
 */
package com.belrolin.mvp.activity

import android.os.CountDownTimer
import android.text.TextUtils
import com.belrolin.mvp.model.Member
import java.util.ArrayList
import java.util.Locale

/**
 * isApiBeingHit is a one-element array shared with the caller. Its first slot is set true before a
 * server search and false when that search succeeds.
 */
class FuguInnerChatActivityQueryTimer constructor(
        private val activity: FuguInnerChatActivity,
        private val query: String,
        private val isApiBeingHit: BooleanArray,
        millisInFuture: Long,
        countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Nothing happens per tick; only expiry matters.
     */
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        activity.filteredMembers = ArrayList()
        if (!TextUtils.isEmpty(query)) {
            // Lowercasing with Locale.US keeps matching independent of the device locale.
            val queryString = query.lowercase(Locale.US)
            // Cancels whatever timer the activity currently holds before searching.
            if (activity.countDownTimer != null) {
                activity.countDownTimer!!.cancel()
            }
            if (!activity.membersList!!.isEmpty()) {
                // A server search needs a query longer than one character, no searchPrefix at its
                // start, and more users than one page holds. For example, with userCount 120 and
                // userPageSize 50, "jo" goes to the server while "j" is filtered locally.
                if (queryString.length > 1 && !queryString.startsWith(activity.searchPrefix) &&
                        activity.userCount > activity.userPageSize) {
                    isApiBeingHit[0] = true
                    activity.apiUserSearch(queryString, object : ChatActivity.UserSearchApi {
                        override fun onSuccess(memberList: ArrayList<Member>) {
                            isApiBeingHit[0] = false
                            // Server results replace the list. The adapters are refreshed only
                            // when there are results; otherwise the mentions list is hidden.
                            activity.filteredMembers = ArrayList()
                            activity.filteredMembers.addAll(memberList)
                            if (!activity.filteredMembers.isEmpty()) {
                                // Each refresh follows the same order: clear, set the current
                                // query, then add the members. usersAdapterImage is optional and
                                // is updated only when it is present.
                                activity.usersAdapter!!.clear()
                                if (activity.usersAdapterImage != null) {
                                    activity.usersAdapterImage!!.clear()
                                }
                                activity.usersAdapter!!.setCurrentQuery(query)
                                if (activity.usersAdapterImage != null) {
                                    activity.usersAdapterImage!!.setCurrentQuery(query)
                                }
                                activity.usersAdapter!!.addAll(activity.filteredMembers)
                                if (activity.usersAdapterImage != null) {
                                    activity.usersAdapterImage!!.addAll(activity.filteredMembers)
                                }
                                activity.showMentionsList(true)
                            } else {
                                activity.showMentionsList(false)
                            }
                        }
                    })
                } else {
                    activity.filteredMembers = ArrayList()
                    for (member in activity.membersList!!) {
                        // Case-insensitive substring match, so "an" matches both "Dana" and
                        // "ANNA". While isMentionSelected is true nothing matches, and the list is
                        // hidden.
                        if (member.name.lowercase(Locale.US).contains(queryString) && !activity.isMentionSelected) {
                            activity.filteredMembers.add(member)
                        }
                    }
                    if (!activity.filteredMembers.isEmpty()) {
                        activity.usersAdapter!!.clear()
                        if (activity.usersAdapterImage != null) {
                            activity.usersAdapterImage!!.clear()
                        }
                        activity.usersAdapter!!.setCurrentQuery(query)
                        if (activity.usersAdapterImage != null) {
                            activity.usersAdapterImage!!.setCurrentQuery(query)
                        }
                        activity.usersAdapter!!.addAll(activity.filteredMembers)
                        if (activity.usersAdapterImage != null) {
                            activity.usersAdapterImage!!.addAll(activity.filteredMembers)
                        }
                        activity.showMentionsList(true)
                    } else {
                        activity.showMentionsList(false)
                    }
                }
            } else {
                // An empty list triggers fetchMembers. A null membersList would throw at the !!
                // check above.
                activity.fetchMembers()
            }
        }
        // An empty query resets mention selection and empties both adapters (addAll of an empty
        // list) without calling showMentionsList.
        if (TextUtils.isEmpty(query)) {
            activity.isMentionSelected = false
            activity.filteredMembers = ArrayList()
            activity.usersAdapter!!.clear()
            if (activity.usersAdapterImage != null) {
                activity.usersAdapterImage!!.clear()
            }
            activity.usersAdapter!!.setCurrentQuery(query)
            if (activity.usersAdapterImage != null) {
                activity.usersAdapterImage!!.setCurrentQuery(query)
            }
            activity.usersAdapter!!.addAll(activity.filteredMembers)
            if (activity.usersAdapterImage != null) {
                activity.usersAdapterImage!!.addAll(activity.filteredMembers)
            }
        }
        // Reads the last character of etMsg, or of imageText when etMsg is empty, and returns
        // early when both are empty.
        val itemLength = activity.etMsg!!.text!!.length
        if (itemLength == 0 && activity.imageText.isEmpty()) {
            return
        }
        val c = if (itemLength != 0) activity.etMsg!!.text!![itemLength - 1] else activity.imageText[activity.imageText.length - 1]
        // The "@" comparison ignores case, and the query here is non-null by type.
        if (c.toString().equals("@", ignoreCase = true) && query != null) {
            val charSequence: CharSequence = query
            // Trim whitespace and control characters from both ends of the query
            var start = 0
            var end = charSequence.length - 1
            var startPositionFound = false
            while (start <= end) {
                val currentChar = charSequence[if (!startPositionFound) start else end]
                // Any character at or below the space code counts as trimmable, the same rule
                // String.trim uses.
                val isCharTrimmable = currentChar <= ' '
                if (!startPositionFound) {
                    if (!isCharTrimmable) startPositionFound = true else start++
                } else {
                    if (!isCharTrimmable) break
                    end--
                }
            }
            // Example: " ab " gives start 1, end 2, trimmedQuery "ab". An all-blank query ends with start >
            // end, so trimmedQuery is empty.
            val trimmedQuery = charSequence.subSequence(start, end + 1).toString()
            if (trimmedQuery.isEmpty()) {
                val members = activity.membersList
                if (members != null && !members.isEmpty()) {
                    // Every loaded member is offered. When none are loaded, fetchMembers is called
                    // instead.
                    activity.filteredMembers.addAll(members)
                    if (!activity.filteredMembers.isEmpty()) {
                        activity.usersAdapter!!.clear()
                        if (activity.usersAdapterImage != null) {
                            activity.usersAdapterImage!!.clear()
                        }
                        activity.usersAdapter!!.setCurrentQuery(query)
                        if (activity.usersAdapterImage != null) {
                            activity.usersAdapterImage!!.setCurrentQuery(query)
                        }
                        activity.usersAdapter!!.addAll(activity.filteredMembers)
                        if (activity.usersAdapterImage != null) {
                            activity.usersAdapterImage!!.addAll(activity.filteredMembers)
                        }
                        activity.showMentionsList(true)
                    } else {
                        activity.showMentionsList(false)
                    }
                } else {
                    activity.fetchMembers()
                }
            }
        }
    }
}
