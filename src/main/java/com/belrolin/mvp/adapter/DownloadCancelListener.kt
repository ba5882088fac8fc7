/*
 * Ignores cancelled downloads: onCancel has an empty body and changes no state.
 */
package com.belrolin.mvp.adapter

import com.downloader.OnCancelListener

object DownloadCancelListener : OnCancelListener {
    override fun onCancel() {

    }
}
