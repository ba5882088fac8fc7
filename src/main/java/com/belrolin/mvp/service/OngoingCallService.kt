/*
 * Keeps a low-importance, ongoing notification up as a foreground service for the length of a
 * call. The title comes from the start intent's title extra, or "Ongoing call" if it is missing.
 * Tapping the notification brings FuguCallActivity to the front. The nested
 * NotificationServiceState holds two process-wide flags that ConferenceCallService sets and
 * clears; this service itself never reads them.
 */
package com.belrolin.mvp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belrolin.mvp.R
import com.belrolin.mvp.videoCall.FuguCallActivity

/** Foreground notification of a running call ("title" extra); a tap returns to the call screen. */
class OngoingCallService : Service() {

    /** Whether a conference rings (ConferenceCallService) and whether one is joined. */
    object NotificationServiceState {
        /**
         * True from ConferenceCallService.onStartCommand until its onDestroy.
         */
        var conferenceServiceRunning = false
        /**
         * Set by ConferenceCallService.join; nothing here resets it.
         */
        var conferenceConnected = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // IMPORTANCE_LOW makes the notification appear without sound.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW))
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent each time the
        // service is started again.
        val open = PendingIntent.getActivity(this, 0, Intent(this, FuguCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(intent?.getStringExtra("title") ?: "Ongoing call")
            .setContentText("Tap to return to the call")
            .setSmallIcon(R.drawable.notification_white)
            .setOngoing(true)
            .setContentIntent(open)
            .build())
        // Starting the service again only refreshes the same notification, because NOTIFICATION_ID
        // stays 1123.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "OngoingCall"
        const val NOTIFICATION_ID = 1123
    }
}
