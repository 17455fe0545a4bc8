/*
 * Hosts a RecorderManager for as long as the service lives. Clients bind to reach the manager
 * through ServiceBinder, which can also retitle the notification. onStartCommand creates a
 * low-importance channel on O and later, then enters the foreground, typed as microphone use on Q
 * and later. Destroying the service releases every recorder the manager holds.
 */
package com.spled.audio_recorder.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.recorder.RecorderManager

/**
 * Keeps the recorders alive in the foreground while the app records, with a notification that
 * shows what is being recorded.
 */
class AudioRecordForegroundService : Service() {
    private val manager = RecorderManager()
    private val binder = ServiceBinder()
    /**
     * The notification title, "Recording" until updateDescription replaces it.
     */
    private var description = "Recording"

    inner class ServiceBinder : Binder() {
        val manager: RecorderManager
            get() = this@AudioRecordForegroundService.manager

        /**
         * Shows [text] in the foreground notification.
         */
        fun updateDescription(text: String) {
            description = text
            // Posting under the same id replaces the foreground notification instead of adding a
            // second one.
            notificationManager.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Audio recording", NotificationManager.IMPORTANCE_LOW)
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        manager.releaseAll()
        super.onDestroy()
    }

    private val notificationManager: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each call reads description at that moment, so a changed title appears only once a new
     * notification is built and posted.
     */
    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(description)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "audio_recorder"
        private const val NOTIFICATION_ID = 1
    }
}
