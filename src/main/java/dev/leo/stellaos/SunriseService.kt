/*
 * When the sunrise alarm fires, runs the Sunrise effect on the zone stored in LightsPrefs while in
 * the foreground, then stops itself. onStartCommand goes to the foreground first, rearms the alarm
 * for the next occurrence of the stored time, and launches the effect on a main-thread scope; the
 * zone's counter is saved whether or not the effect completes. onDestroy cancels that scope, which
 * ends any effect still running.
 */
package dev.leo.stellaos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import dev.leo.stellaos.lights.AndroidBleTransmitter
import dev.leo.stellaos.lights.LightZone
import dev.leo.stellaos.lights.Sunrise
import dev.leo.stellaos.lights.runEffect

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs the sunrise effect on the stored zone when the alarm fires, in the foreground, as Android 8
 * and later require of a service started from an alarm; arms tomorrow's alarm, then stops itself.
 */
class SunriseService : Service() {
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later start commands.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // Rearmed before the effect runs, so tomorrow's alarm is set even when the effect fails;
        // logs null when no time is stored.
        Log.i(TAG, "next sunrise ${SunriseSchedule.reschedule(this)}")
        scope.launch {
            try {
                val zone = LightZone(LightsPrefs.zoneDef(this@SunriseService))
                try {
                    zone.runEffect(AndroidBleTransmitter(this@SunriseService), Sunrise(), LightsPrefs.warmth(this@SunriseService))
                } finally {
                    LightsPrefs.setTxCount(this@SunriseService, zone.currentConfig.txCount)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "sunrise failed: ${e.message}")
            } finally {
                // stopSelf(startId) stops only if no later start has arrived, so an overlapping
                // start keeps the service alive.
                stopSelf(startId)
            }
        }
        // Not restarted if killed; the next alarm is already armed above.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Sunrise", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Sunrise")
            .setContentText("Raising the lights")
            .build()
    }

    companion object {
        private const val TAG = "Stella"
        private const val CHANNEL = "sunrise"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, SunriseService::class.java))
        }
    }
}
