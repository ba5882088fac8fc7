package com.belrolin.mvp.adapter

import android.util.Log
import com.downloader.OnStartOrResumeListener

/**
 * Shared stateless listener that only logs when a download starts or resumes.
 */
object DownloadStartListener : OnStartOrResumeListener {
    override fun onStartOrResume() {
        Log.i("TAG: complete", "DownloadStarted")
    }
}
