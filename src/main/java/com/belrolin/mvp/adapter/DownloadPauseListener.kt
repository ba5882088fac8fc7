/*
 * Marks the download's message as paused on pause, only setting downloadStatus and sending no
 * broadcast.
 */
package com.belrolin.mvp.adapter

import com.downloader.OnPauseListener
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message

class DownloadPauseListener(private val currentOrderItem: Message) : OnPauseListener {
    override fun onPause() {
        currentOrderItem.downloadStatus =
            FuguAppConstant.DownloadStatus.DOWNLOAD_PAUSED.downloadStatus
    }
}
