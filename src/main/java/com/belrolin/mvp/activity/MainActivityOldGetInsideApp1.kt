/*
 * Applies a freshly fetched common response to MainActivity. It updates the notification badge,
 * replaces the workspace list and stores each workspace plus a map from secret key to name. It
 * then either refreshes the home fragment's spaces list or, when there are no workspaces, opens
 * workspace creation. Missing user ids are copied from the previously stored response before that
 * response is overwritten, so the back-fill must run before setCommonResponse.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import com.belrolin.mvp.R
import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.fugudatabase.CommonData

internal class MainActivityOldGetInsideApp1(val activity: MainActivity, val fcCommonResponse: FcCommonResponse) : Runnable {
    override fun run() {
        try {
            activity.setNotificationsCount(fcCommonResponse.data?.unread_notification_count!!)
        } catch (e: Exception) {
            // Any failure, including a null unread count hitting !!, falls back to the size of the
            // locally stored notification list.
            activity.setNotificationsCount(CommonData.getNotificationCountList().size)
        }

        val workspaceIdList: MutableList<String> = ArrayList()
        activity.workspacesInfoList = fcCommonResponse.data?.workspacesInfo as ArrayList<WorkspacesInfo>
        val workspacesMap: LinkedHashMap<String, String> = LinkedHashMap()
        for (i in activity.workspacesInfoList!!.indices) {
            workspaceIdList.add(activity.workspacesInfoList!![i].workspaceId)
            // LinkedHashMap keeps the workspace order. A repeated secret key keeps its first
            // position but takes the later name.
            workspacesMap[activity.workspacesInfoList!![i].fuguSecretKey] = activity.workspacesInfoList!![i].workspaceName
        }

        for (i in 0 until fcCommonResponse.data?.workspacesInfo?.size!!) {
            CommonData.setWorkspaceResponse(fcCommonResponse.data?.workspacesInfo!![i].fuguSecretKey, fcCommonResponse.data.workspacesInfo[i])
        }
        if (activity.workspacesInfoList!!.size > 0) {
            // Fill in missing user ids from the stored response
            if (fcCommonResponse.data.workspacesInfo[0].enUserId == null) {
                // The back-fill runs only when the first workspace lacks an enUserId. It copies by
                // index, so it assumes the stored response lists the same workspaces in the same
                // order and is at least as long.
                for (i in 0 until fcCommonResponse.data?.workspacesInfo?.size!!) {
                    if (fcCommonResponse.data?.workspacesInfo!![i]?.userId == null) {
                        fcCommonResponse.data?.workspacesInfo?.get(i)?.userId = com.belrolin.mvp.data.db.CommonData.getCommonResponse().getData().workspacesInfo[i].userId
                    }
                    if (fcCommonResponse.data.workspacesInfo[i].enUserId == null) {
                        fcCommonResponse.data?.workspacesInfo?.get(i)?.enUserId = com.belrolin.mvp.data.db.CommonData.getCommonResponse().getData().workspacesInfo[i].enUserId
                    }
                }
            }
            com.belrolin.mvp.data.db.CommonData.setCommonResponse(fcCommonResponse)
            com.belrolin.mvp.data.db.CommonData.setWorkspacesMap(workspacesMap)
            (activity.pagerAdapter?.fragments!![0] as HomeFragment).setUpSpacesRecycler()
        } else {
            com.belrolin.mvp.data.db.CommonData.setCommonResponse(fcCommonResponse)
            com.belrolin.mvp.data.db.CommonData.setWorkspacesMap(workspacesMap)
            activity.runOnUiThread {
                activity.startActivity(Intent(activity, CreateWorkspaceActivity::class.java))
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        }
        (activity.pagerAdapter?.fragments!![0] as HomeFragment).checkIfUserIsDisabled()

        // onTrailExpired is posted to the UI thread, like the activity launch above, while the
        // fragment calls before it run on whichever thread invokes run.
        activity.runOnUiThread { activity.onTrailExpired() }
    }
}
