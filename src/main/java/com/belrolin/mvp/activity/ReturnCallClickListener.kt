/*
 * Click handler for the return-call banner that reopens FuguCallActivity from the activity held by
 * the owning CallServiceCheck.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.view.View

import com.belrolin.mvp.videoCall.FuguCallActivity

internal class ReturnCallClickListener(private val check: CallServiceCheck) : View.OnClickListener {
  override fun onClick(v: View?) {
    check.activity.startActivity(Intent(check.activity, FuguCallActivity::class.java))
  }
}
