package com.belrolin.mvp.activity

import com.belrolin.mvp.model.UserReaction

// Most used emoji first (replies of a thread).
object UserReactionComparator : Comparator<UserReaction.Reaction> {
    override fun compare(r1: UserReaction.Reaction, r2: UserReaction.Reaction): Int = r2.totalCount.compareTo(r1.totalCount)
}
