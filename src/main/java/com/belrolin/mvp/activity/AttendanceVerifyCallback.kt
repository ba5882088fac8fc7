/*
 * Handles the attendance verification result on the chat screen, and every outcome hides the
 * progress bar and shows the send button again. A mock location shows a long snackbar and keeps
 * the typed text. Success clears the input. Failure also clears it, then starts a background
 * thread that saves the permissions carried in the error.
 */
package com.belrolin.mvp.activity

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.belrolin.mvp.apis.ApiVerifyAttendanceCredentials
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.CommonResponse

class AttendanceVerifyCallback(val activity: ChatActivity) : ApiVerifyAttendanceCredentials.VerifyAttendanceCallback {
    override fun onMockLocationDetected() {
        val snackbar = Snackbar.make(
            activity.ivSend,
            "Please turn off your mock location",
            Snackbar.LENGTH_LONG
        )
        snackbar.show()
        activity.pbVerify?.visibility = View.GONE
        activity.ivSend.visibility = View.VISIBLE
    }

    override fun onSuccess(commonResponse: CommonResponse?) {
        activity.pbVerify?.visibility = View.GONE
        activity.ivSend.visibility = View.VISIBLE
        activity.etMessage.setText("")
    }

    override fun onFailure(error: APIError?) {
        activity.pbVerify?.visibility = View.GONE
        activity.ivSend.visibility = View.VISIBLE
        activity.etMessage.setText("")
        Thread(AttendanceFailureRunnable(this, error)).start()
    }

}
