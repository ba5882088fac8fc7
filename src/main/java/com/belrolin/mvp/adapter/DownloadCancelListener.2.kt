package com.belrolin.mvp.adapter

import com.downloader.OnCancelListener

/**
 * Cancellation is accepted without changing any message state or logging.
 */
object DownloadCancelListener : OnCancelListener {
    override fun onCancel() {}
}
