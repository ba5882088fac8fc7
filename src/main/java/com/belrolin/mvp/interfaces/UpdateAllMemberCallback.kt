/*
 * Callback contract that passes a user id to its implementer.
 */
package com.belrolin.mvp.interfaces

interface UpdateAllMemberCallback {

    fun updateAllMemberAdapterCallback(userId: Long)
}
