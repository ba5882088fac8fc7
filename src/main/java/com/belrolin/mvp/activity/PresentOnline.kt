/*
 * Shows the peer as online: status row and text become visible with a fixed label, and the green
 * dot hidden by the last-seen views is shown.
 */
package com.belrolin.mvp.activity

import android.view.View

internal class PresentOnline(private val listener: ChatSocketCallback)
    : Runnable {
    override fun run() {
        with(listener) {
            activity.also {
                it.llStatus?.visibility = View.VISIBLE
                it.tvInfo?.visibility = View.VISIBLE
                it.tvInfo?.text = "online"
                it.ivGreenDot?.visibility = View.VISIBLE
            }
        }
    }
}
