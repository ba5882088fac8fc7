/*
 * Runs DownloadCompleteDbRunnable on a new thread; runnable exposes the listener for it.
 */
package com.belrolin.mvp.adapter

class DownloadCompleteThread(val runnable: DownloadCompleteRunnable) : Thread() {
    override fun run() {
        super.run()
        Thread(DownloadCompleteDbRunnable(this)).start()
    }
}
