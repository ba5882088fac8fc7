/*
 * Shows the peer's last-seen status: chooses a wording from the payload's millisecond timestamp
 * and fills the status row and text, hiding the green online dot in every branch. The caller
 * supplies the formatted time and date strings, and the time is lowercased.
 */
package com.belrolin.mvp.activity

import android.text.format.DateUtils
import android.view.View

import org.json.JSONObject

internal class PresentLastSeen(
    private val listener: ChatSocketCallback,
    private val messageJson: JSONObject,
    private val timeString: String,
    private val dateString: String
) : Runnable {
    override fun run() {
        with(listener) {
            activity.also {
                // DateUtils.isToday compares against the device's current day, so the branch
                // depends on the local clock and time zone.
                if (DateUtils.isToday(
                        messageJson.getLong(
                            "timestamp"
                        )
                    )
                ) {
                    it.llStatus?.visibility = View.VISIBLE
                    it.tvInfo?.visibility = View.VISIBLE
                    it.tvInfo?.text = "Last seen today at ${timeString.lowercase()}"
                    it.ivGreenDot?.visibility = View.GONE
                } else if (DateUtils.isToday(
                        messageJson.getLong(
                            "timestamp"
                        ) + DateUtils.DAY_IN_MILLIS
                    )
                ) {
                    // Adding one day and testing isToday detects yesterday: a timestamp from
                    // yesterday at 22:00 plus 24 hours falls today.
                    it.llStatus?.visibility = View.VISIBLE
                    it.tvInfo?.visibility = View.VISIBLE
                    it.tvInfo?.text = "Last seen yesterday at ${timeString.lowercase()}"
                    it.ivGreenDot?.visibility = View.GONE
                } else {
                    // Timestamps older than yesterday show only dateString, without the time.
                    activity.also {
                        it.llStatus?.visibility = View.VISIBLE
                        it.tvInfo?.visibility = View.VISIBLE
                        it.tvInfo?.text = "Last seen $dateString"
                        it.ivGreenDot?.visibility = View.GONE
                    }
                }
            }
        }
    }
}
