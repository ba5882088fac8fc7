/*
 * Orders members by name ascending with compareTo, so equal names compare as zero.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.GroupMember

object MemberNameComparator2 : Comparator<GroupMember> {
    override fun compare(member1: GroupMember, member2: GroupMember): Int {
        return member1.name.compareTo(member2.name)
    }
}
