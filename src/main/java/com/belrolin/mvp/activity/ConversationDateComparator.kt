/*
 * Orders conversations in the reverse of dateTime's natural order, so a sort with it puts the
 * greatest dateTime first.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.FuguConversation
import java.util.Comparator

object ConversationDateComparator : Comparator<FuguConversation> {
    override fun compare(one: FuguConversation?, other: FuguConversation): Int {
        return other.dateTime.compareTo(one?.dateTime!!)
    }
}
