/*
 * When run, shows an alert that the user is no longer part of this space, and its OK button calls
 * MainActivity.changeBusiness with 0, false, true and null.
 */
package com.belrolin.mvp.fragment

import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.activity.MainActivity

class CheckIfUserIsDisabledRunnable(
    private val fragment: HomeFragment
) : Runnable {
    override fun run() {
        // Because setCancelable(false) is set, the dialog can close only through OK.
        AlertDialog.Builder(fragment.mContext as MainActivity).setMessage(
            "You are no longer part of this space! Please contact your space admin in case of any discrepancy."
        ).setCancelable(
            false
        ).setPositiveButton(android.R.string.ok) { dialog, which ->
            (fragment.mContext as MainActivity).changeBusiness(
                0,
                false,
                true,
                null
            )
        }.show()
    }

}
