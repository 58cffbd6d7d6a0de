/*
 * Keeps the plug-in's process in the foreground while traffic monitoring runs. PluginCore starts
 * it with startMonitoring and stops it with stopMonitoring; the polling itself stays in
 * PluginCore's repository, so the service only shows the ongoing notice.
 */
package ch.dravalix.volantisops.pilot.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import ch.dravalix.volantisops.pilot.R

/**
 * The foreground service behind the monitoring notice.
 */
class TrafficService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels exist from Android 8 on; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // Not restarted by the system: monitoring is started again by PluginCore when it connects.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "traffic"
        private const val NOTIFICATION_ID = 1
    }
}
