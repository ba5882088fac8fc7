/*
 * Shows a high-importance, ongoing call notification as a foreground service while a conference
 * invitation rings. It marks the ring in OngoingCallService.NotificationServiceState, and
 * onDestroy clears the mark. join, in the companion object, sets the connected flag, starts
 * FuguOnClearFromRecentService and then opens the link with ACTION_VIEW, so the flag is already
 * set when the link opens.
 */
package com.belrolin.mvp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.receiver.HungUpBroadcast

/**
 * Rings for an incoming conference. Extras: full_name, channel_id, muid, app_secret_key,
 * device_payload, invite_link. Its Decline action rejects through HungUpBroadcast; a tap opens the
 * home screen, which joins (extra "join": the invite link).
 */
class ConferenceCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        OngoingCallService.NotificationServiceState.conferenceServiceRunning = true
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Notification channels exist from Android 8 (API 26) on. Creating a channel whose id
            // already exists makes no second channel, so each start can run this.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Conference calls", NotificationManager.IMPORTANCE_HIGH))
        val reject = Intent(this, HungUpBroadcast::class.java)
        // Copying every extra gives the decline broadcast the same channel_id, muid and other
        // extras the service was started with. action is put after the copy, so it replaces any
        // action extra that came in.
        intent?.extras?.let { reject.putExtras(it) }
        reject.putExtra("action", "rejectCall")
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier pending intent with the same request code, so a new
        // invitation's data is used.
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Conference call")
            .setContentText((intent?.getStringExtra("full_name") ?: "Someone") + " is inviting you to a call")
            .setSmallIcon(R.drawable.notification_white)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .addAction(0, "Decline", PendingIntent.getBroadcast(this, 0, reject, flag))
        // Without invite_link the notification gets no tap action, only Decline. Request code 1
        // keeps this pending intent apart from the decline broadcast's 0.
        intent?.getStringExtra("invite_link")?.let {
            builder.setContentIntent(PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java).putExtra("join", it)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), flag))
        }
        startForeground(NOTIFICATION_ID, builder.build())
        // START_NOT_STICKY: if the process is killed, Android does not restart the service, so the
        // ringing is not brought back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        OngoingCallService.NotificationServiceState.conferenceServiceRunning = false
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "ConferenceCall"
        const val NOTIFICATION_ID = 1124

        /** Joins a conference: opens its invite link, with FuguOnClearFromRecentService running meanwhile. */
        fun join(context: Context, link: String) {
            OngoingCallService.NotificationServiceState.conferenceConnected = true
            context.startService(Intent(context, FuguOnClearFromRecentService::class.java))
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
