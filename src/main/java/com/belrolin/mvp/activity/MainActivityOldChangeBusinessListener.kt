/*
 * Reacts to a successful workspace switch from HomeFragment by reconnecting sockets for the new
 * workspace, rebuilding the pager only on a real role change, setting the title or share mode, and
 * starting follow-up work on a new thread. It expects activity.currentSignedInPosition to already
 * point at the new workspace and oldPos at the one left. refreshCurrentPosition only suppresses
 * the arrow animation.
 */
package com.belrolin.mvp.activity

import android.text.TextUtils
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.service.NotificationSockets
import com.belrolin.mvp.socket.SocketConnection

class MainActivityOldChangeBusinessListener(val activity: MainActivity, val oldPos: Int, val refreshCurrentPosition: Boolean) : HomeFragment.ChangeBusiness {
    override fun changeBusinessSuccess() {
        // The socket is disconnected before it is reconnected, so only the connection built from
        // the new workspace's enUserId and the stored user credentials remains.
        SocketConnection.disconnectSocket()
        NotificationSockets.init(activity, false)
        SocketConnection.initSocketConnection(CommonData.getCommonResponse().getData().userInfo.accessToken, activity.workspacesInfoList!![activity.currentSignedInPosition].enUserId, CommonData.getCommonResponse().data.userInfo.userId, CommonData.getCommonResponse().data.userInfo.userChannel, "ChangeBusiness", false, CommonData.getCommonResponse().data.userInfo.pushToken)

        activity.getCreateGroupRolesList()
        // Both oldPos and currentSignedInPosition must be valid indexes into workspacesInfoList.
        val roleOld = activity.workspacesInfoList!![oldPos].role
        val roleNew = activity.workspacesInfoList!![activity.currentSignedInPosition].role
        // Admin and owner share the same pages, so switching between them needs no new pager
        if (roleOld == roleNew || roleOld == "ADMIN" && roleNew == "OWNER" || roleNew == "ADMIN" && roleOld == "OWNER") {
        } else {
            // For example, MEMBER to ADMIN rebuilds the pager, while ADMIN to OWNER does not.
            activity.setupViewPager()
        }

        // A pending shared image, text, file, video or image set means the app was opened to share
        // content. In that case the title becomes the share prompt and the first fragment's FAB is
        // hidden.
        if (TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getImageUri()) && TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getSharedText()) && TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getOtherFilesUriString()) && TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getVideoUri()) && TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getMultipleImage())) {
            activity.tvHomeTitle.text = activity.workspacesInfoList!![activity.currentSignedInPosition].workspaceName
        } else {
            activity.tvHomeTitle.text = "Share To..."
            (activity.pagerAdapter?.fragments!![0] as HomeFragment).hideFab(true)
        }

        if (!refreshCurrentPosition) {
            activity.arrowAnimation()
        }
        try {
            Thread(MainActivityOldChangeBusinessSuccess1(this)).start()
        } catch (e: Exception) {
        }
        activity.onTrailExpired()
    }

}
