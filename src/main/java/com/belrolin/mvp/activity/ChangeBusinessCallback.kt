/*
 * Runs after the home fragment reports a workspace switch. It rebuilds the pager and restarts both
 * socket connections, using the stored user's credentials and the enUserId of the workspace at
 * currentSignedInPosition. It then sets the title and passes success on to an optional chained
 * callback. The title reads "Share To..." and the home fragment's fab is hidden when any pending
 * share data is stored.
 */
package com.belrolin.mvp.activity

import android.text.TextUtils

import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.service.NotificationSockets
import com.belrolin.mvp.socket.SocketConnection

class ChangeBusinessCallback(private val activity: MainActivity, private val refreshCurrentPosition: Boolean, private val changeBusiness: HomeFragment.ChangeBusiness?) : HomeFragment.ChangeBusiness {
  override fun changeBusinessSuccess() {
    activity.setupViewPager()
    // The old connection is closed before the socket is initialised again for the newly selected
    // workspace.
    SocketConnection.disconnectSocket()
    NotificationSockets.init(activity.applicationContext, false)
    SocketConnection.initSocketConnection(
        CommonData.getCommonResponse().data.userInfo.accessToken,
        activity.workspacesInfoList!![activity.currentSignedInPosition].enUserId,
        CommonData.getCommonResponse().data.userInfo.userId,
        CommonData.getCommonResponse().data.userInfo.userChannel,
        "ChangeBusiness",
        false,
        CommonData.getCommonResponse().data.userInfo.pushToken)
    if (!TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getImageUri())
        || !TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getSharedText())
        || !TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getOtherFilesUriString())
        || !TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getVideoUri())
        || !TextUtils.isEmpty(com.belrolin.mvp.fugudatabase.CommonData.getMultipleImage())) {
      activity.tvHomeTitle.text = "Share To..."
      // Page 0 of the pager is assumed to be a HomeFragment, and the cast throws if it is not.
      val homeFragmentDirectShare = activity.pagerAdapter!!.fragments[0] as HomeFragment
      homeFragmentDirectShare.hideFab(true)
    } else {
      activity.tvHomeTitle.text = activity.workspacesInfoList!![activity.currentSignedInPosition].workspaceName
    }

    // The arrow animation is skipped when only the current position is being refreshed.
    if (!refreshCurrentPosition) {
      activity.arrowAnimation()
    }
    try {
      // Any exception raised while starting the thread is ignored.
      Thread(ChangeBusinessSuccessRunnable(activity)).start()
    } catch (e: Exception) {
    }
    activity.onTrailExpired()
    // The chained callback, if given, is notified last, after all of this activity's updates.
    changeBusiness?.changeBusinessSuccess()
  }
}
