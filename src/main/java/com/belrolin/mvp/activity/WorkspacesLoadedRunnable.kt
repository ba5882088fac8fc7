/*
 * Applies a fetched common response to MainActivity. It sets the notification count, stores the
 * workspace list, builds a map from secret key to name, and caches each workspace by its secret
 * key. When workspaces exist, missing user ids are copied from the stored response before that
 * response is overwritten, and the home fragment redraws its spaces list. An empty list saves the
 * response and opens workspace creation instead.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.fugudatabase.CommonData

import java.util.ArrayList
import java.util.LinkedHashMap

internal class WorkspacesLoadedRunnable(val mainActivity: MainActivity, private val fcCommonResponse: FcCommonResponse) : Runnable {
  override fun run() {
    try {
      mainActivity.setNotificationsCount(fcCommonResponse.data.unread_notification_count)
    } catch (ex: Exception) {
      // If reading the server count throws, the count falls back to the size of the locally stored
      // notification list.
      mainActivity.setNotificationsCount(CommonData.getNotificationCountList().size)
    }

    val workspacesIds = ArrayList<String?>()
    // A null workspacesInfo leaves the list null and skips everything below, including the
    // trial-expiry check.
    mainActivity.workspacesInfoList = fcCommonResponse.data?.workspacesInfo as ArrayList<WorkspacesInfo>?

    if (mainActivity.workspacesInfoList != null) {
      val workspacesMap = LinkedHashMap<String, String>()

      for (i in 0 until mainActivity.workspacesInfoList!!.size) {
        workspacesIds.add(mainActivity.workspacesInfoList!![i].workspaceId)
        // LinkedHashMap keeps the server's order, and a repeated secret key keeps the later name.
        workspacesMap[mainActivity.workspacesInfoList!![i].fuguSecretKey] = mainActivity.workspacesInfoList!![i].workspaceName
      }

      for (i in 0 until fcCommonResponse.data.workspacesInfo.size) {
        CommonData.setWorkspaceResponse(fcCommonResponse.data.workspacesInfo[i].fuguSecretKey, fcCommonResponse.data.workspacesInfo[i])
      }

      if (mainActivity.workspacesInfoList!!.size > 0) {
        // Fill missing user ids from the same workspace, by secret key, in the previously stored response
        if (fcCommonResponse.data.workspacesInfo[0].enUserId == null) {
          // The backfill runs only when the first workspace lacks an enUserId, but it then checks
          // every workspace.
          for (i in 0 until fcCommonResponse.data.workspacesInfo.size) {
            // Matching by fuguSecretKey lets reordered workspaces pick up the right ids. The
            // stored response must be read before setCommonResponse below replaces it.
            val stored = com.belrolin.mvp.data.db.CommonData.getCommonResponse()?.data?.workspacesInfo?.firstOrNull { it.fuguSecretKey == fcCommonResponse.data.workspacesInfo[i].fuguSecretKey }
            if (fcCommonResponse.data.workspacesInfo[i]?.userId == null) {
              fcCommonResponse.data?.workspacesInfo?.get(i)?.userId = stored?.userId
            }
            if (fcCommonResponse.data.workspacesInfo[i].enUserId == null) {
              fcCommonResponse.data?.workspacesInfo?.get(i)?.enUserId = stored?.enUserId
            }
          }
        }
        com.belrolin.mvp.data.db.CommonData.setCommonResponse(fcCommonResponse)
        com.belrolin.mvp.data.db.CommonData.setWorkspacesMap(workspacesMap)
        (mainActivity.pagerAdapter?.fragments?.get(0) as HomeFragment?)?.setUpSpacesRecycler()
      } else {
        com.belrolin.mvp.data.db.CommonData.setCommonResponse(fcCommonResponse)
        com.belrolin.mvp.data.db.CommonData.setWorkspacesMap(workspacesMap)
        // With no workspaces, the user is sent to create one.
        mainActivity.runOnUiThread(OpenCreateWorkspaceRunnable(this))
      }
      (mainActivity.pagerAdapter?.fragments?.get(0) as HomeFragment?)?.checkIfUserIsDisabled()
      mainActivity.runOnUiThread(TrailExpiredRunnable(this))
    }
  }
}
