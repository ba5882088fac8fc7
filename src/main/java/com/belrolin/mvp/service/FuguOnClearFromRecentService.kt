/*
 * Runs as a started foreground service that shows an ongoing "Conference" notification and stops
 * itself when the app's task is swiped from recents. onStartCommand posts the notification with id
 * 1122 and returns START_STICKY. On Android O and later it first creates a low-importance channel,
 * and before O it uses a builder with no channel. onTaskRemoved then calls stopSelf, which leads
 * to onDestroy.
 */
package com.belrolin.mvp.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belrolin.mvp.R
import com.belrolin.mvp.utils.FuguLog

/**
 * A service which checks if the app is killed from recent task
 */
class FuguOnClearFromRecentService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FuguLog.d("ClearFromRecentService", "Service Started")
        // From O on, a notification must name a channel, so this branch builds with the
        // "VideoCall" channel id and creates that channel before going foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "VideoCall"
            val builder = NotificationCompat.Builder(this, channelId).apply {
                setContentTitle("Conference")
                setContentText("Fugu")
                setSmallIcon(R.drawable.notification_white)
                setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_fugu))
                setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND)
                setVibrate(null)
                setOngoing(true)
                setPriority(this@FuguOnClearFromRecentService.priority)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This is a low-importance channel with no sound, so from O on the notification
                // stays silent despite DEFAULT_SOUND. It exists before the service goes foreground.
                val notificationChannel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW).apply {
                    setSound(null, null)
                }
                notificationManager.createNotificationChannel(notificationChannel)
            }
            // Goes foreground with the same id that notify uses next, so both calls target one
            // notification instead of posting two.
            startForeground(1122, builder.build())
            notificationManager.notify(1122, builder.build())
        } else {
            // Before O there are no channels, so the builder takes no channel id, and the priority
            // set below decides how prominently the notification shows.
            val builder = NotificationCompat.Builder(this).apply {
                setContentTitle("Conference")
                setContentText("Fugu")
                setSmallIcon(R.drawable.notification_white)
                setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_fugu))
                setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND)
                setVibrate(null)
                setOngoing(true)
                setPriority(this@FuguOnClearFromRecentService.priority)
            }
            startForeground(1122, builder.build())
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1122, builder.build())
        }
        // If the system kills the service, it recreates it later and calls onStartCommand again
        // with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        FuguLog.d("ClearFromRecentService", "Service Destroyed")
    }

    /**
     * Binding is refused, so the service can only be used through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Called when the user removes the app's task from recents; stopping here destroys the service
     * and takes down its foreground notification.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        FuguLog.e("ClearFromRecentService", "END")
        stopSelf()
    }

    /**
     * Gives PRIORITY_HIGH on N and later and PRIORITY_MAX below N; from O on, the channel's
     * importance decides instead.
     */
    private val priority: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Notification.PRIORITY_HIGH else Notification.PRIORITY_MAX
}
