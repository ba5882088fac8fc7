package com.belrolin.mvp.adapter

import com.downloader.OnPauseListener
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message

/**
 * Marks the bound message as paused by changing its download status in place.
 */
internal class DownloadPauseListener(private val currentOrderItem: Message) : OnPauseListener {
    override fun onPause() {
        currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_PAUSED.downloadStatus
    }

}
