package dev.leo.stellaos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Starts the sunrise service when the alarm fires, and re-arms the alarm on boot
 * and after our own update — alarms do not survive either.
 */
class SunriseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            SunriseSchedule.ACTION_FIRE -> {
                Log.i(TAG, "sunrise alarm fired")
                SunriseService.start(context)
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Alarms do not survive reboot or package replacement — rebuild.
                val next = SunriseSchedule.reschedule(context)
                Log.i(TAG, "re-armed sunrise after ${intent.action}: $next")
            }
        }
    }

    private companion object {
        const val TAG = "Stella"
    }
}
