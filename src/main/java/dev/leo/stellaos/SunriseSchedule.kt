package dev.leo.stellaos

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Keeps the daily sunrise time set from the screen, and arms the alarm that fires
 * dev.example.stellaos.SUNRISE_FIRE to [SunriseReceiver] at its next occurrence.
 */
object SunriseSchedule {
    const val ACTION_FIRE = "dev.example.stellaos.SUNRISE_FIRE"

    private const val PREFS = "stella_sunrise"
    private const val KEY_MINUTE_OF_DAY = "minute_of_day"
    private val HH_MM = Regex("""([01]?\d|2[0-3]):([0-5]\d)""")

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores [text] (HH:MM) as the sunrise time and arms the alarm; returns the next sunrise. */
    fun set(c: Context, text: String): LocalDateTime? {
        val match = requireNotNull(HH_MM.matchEntire(text.trim())) { "sunrise time \"$text\" is not HH:MM" }
        val (hour, minute) = match.destructured
        prefs(c).edit().putInt(KEY_MINUTE_OF_DAY, hour.toInt() * 60 + minute.toInt()).apply()
        return reschedule(c)
    }

    /** Arms the alarm for the next occurrence of the stored time; null when no time is set. */
    fun reschedule(c: Context): LocalDateTime? {
        val minuteOfDay = prefs(c).getInt(KEY_MINUTE_OF_DAY, -1)
        if (minuteOfDay < 0) return null
        val zone = ZoneId.systemDefault()
        val now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDateTime()
        val today = now.toLocalDate().atTime(LocalTime.of(minuteOfDay / 60, minuteOfDay % 60))
        val next = if (today.isAfter(now)) today else today.plusDays(1)

        val fire = PendingIntent.getBroadcast(
            c,
            0,
            Intent(c, SunriseReceiver::class.java).setAction(ACTION_FIRE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarms = c.getSystemService(AlarmManager::class.java)!!
        val at = next.atZone(zone).toInstant().toEpochMilli()
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(at, null), fire)
        return next
    }
}
