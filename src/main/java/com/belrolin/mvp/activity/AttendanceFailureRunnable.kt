/*
 * Runs on the thread that AttendanceVerifyCallback.onFailure starts. It copies the punch-in and
 * punch-out permissions from the error body's data.user_attendance_config into the workspace at
 * the activity's currentPosition. It then stores the list on the activity and saves it back into
 * the cached common response. Any exception, such as a missing key, an out-of-range position or a
 * failed cast, is printed, and the steps after it are skipped.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse
import com.belrolin.mvp.data.model.fcCommon.UserAttendanceConfig
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.retrofit.APIError

class AttendanceFailureRunnable(private val callback: AttendanceVerifyCallback, private val error:
APIError?): Runnable{
    override fun run() {
        try {
            val commonResponse: FcCommonResponse = CommonData.getCommonResponse()
            val workspacesInfoList: List<WorkspacesInfo> = commonResponse.data.getWorkspacesInfo()
            val currentWorkspacesInfo: WorkspacesInfo = workspacesInfoList[callback.activity.currentPosition]
            // Take the attendance permissions returned with the error response
            val punchInPermission: String? = error?.jsonObject?.getJSONObject("data")?.getJSONObject("user_attendance_config")?.getString("punch_in_permission")
            val punchOutPermission: String? = error?.jsonObject?.getJSONObject("data")?.getJSONObject("user_attendance_config")?.getString("punch_out_permission")
            // A null error gives null for both permissions, so the workspace's config is replaced
            // with nulls rather than left as it was.
            currentWorkspacesInfo.setUserAttendanceConfig(
                UserAttendanceConfig(
                punchInPermission,
                punchOutPermission
            )
            )
            callback.activity.workspaceInfoList = workspacesInfoList as ArrayList<WorkspacesInfo>
            commonResponse.data.setWorkspacesInfo(workspacesInfoList)
            CommonData.setCommonResponse(commonResponse)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
