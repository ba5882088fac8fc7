/*
 * Calls the activity's onTrailExpired after the workspaces have loaded.
 */
package com.belrolin.mvp.activity

internal class TrailExpiredRunnable(private val loader: WorkspacesLoadedRunnable) : Runnable {
  override fun run() {
    loader.mainActivity.onTrailExpired()
  }
}
