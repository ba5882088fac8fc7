/*
 * Opens CreateWorkspaceActivity from the loader's activity with a right-in, left-out slide. It is
 * posted to the UI thread when the workspace list is empty.
 */
package com.belrolin.mvp.activity

import android.content.Intent

import com.belrolin.mvp.R

internal class OpenCreateWorkspaceRunnable(private val loader: WorkspacesLoadedRunnable) : Runnable {
  override fun run() {
    loader.mainActivity.startActivity(Intent(this.loader.mainActivity, CreateWorkspaceActivity::class.java))
    loader.mainActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out)


  }
}
