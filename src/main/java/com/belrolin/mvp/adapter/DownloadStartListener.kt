/*
 * Logs a fixed info message when a download starts or resumes, changing no state.
 */
package com.belrolin.mvp.adapter

import android.util.Log

import com.downloader.OnStartOrResumeListener

object DownloadStartListener : OnStartOrResumeListener {
    override fun onStartOrResume() {
        Log.i("TAG: complete", "DownloadStarted")
    }
}
