/*
 * Callback contract for handing a GetAllMembers value to an implementer.
 */
package com.belrolin.mvp.interfaces

import com.belrolin.mvp.model.GetAllMembers

interface RecyclerViewAddedMembers {

    fun recyclerViewAddedMembersCallback(getAllMembers: GetAllMembers)
}
