package dev.leo.stellaos

import android.content.Context

import dev.leo.stellaos.lights.BleAdvConfig
import dev.leo.stellaos.lights.ZoneDef
import dev.leo.stellaos.lights.newGroupId

/**
 * Persists the light group settings: the shared zone id, this member's index,
 * the codec to emit, the transmit counter, whether the pair command has been
 * sent, the last levels and the room name.
 */
object LightsPrefs {
    /**
     * These key names are what is stored on disk, so renaming one drops the value already saved
     * under it.
     */
    private const val PREFS = "stella_lights"
    private const val KEY_GROUP_ID = "group_id"
    private const val KEY_INDEX = "group_index"
    private const val KEY_CODEC = "codec_id"
    private const val KEY_TX_COUNT = "tx_count"
    private const val KEY_PAIR_SENT = "pair_sent"
    private const val KEY_BRIGHTNESS = "brightness"
    private const val KEY_WARMTH = "warmth"
    private const val KEY_ROOM = "room_name"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The shared zone id — generated once on first use, then fixed (unless reset). */
    fun groupId(c: Context): Int {
        val p = prefs(c)
        // Zero means unset: a stored 0 is treated as absent and a new id is generated and saved.
        p.getInt(KEY_GROUP_ID, 0).let { if (it != 0) return it }
        val fresh = newGroupId()
        // apply() writes in the background, so the new id is returned without waiting for the
        // write.
        p.edit().putInt(KEY_GROUP_ID, fresh).apply()
        return fresh
    }

    /** Stores the given zone id and resets the transmit counter. */
    fun setGroupId(c: Context, id: Int) {
        // The id and the reset counter go in one edit, so they are persisted together.
        prefs(c).edit()
            .putInt(KEY_GROUP_ID, id)
            .putInt(KEY_TX_COUNT, 0)
            .apply()
    }

    /** Generates a new zone id and resets the transmit counter. */
    fun resetGroupId(c: Context): Int {
        val fresh = newGroupId()
        prefs(c).edit()
            .putInt(KEY_GROUP_ID, fresh)
            .putInt(KEY_TX_COUNT, 0)
            .apply()
        return fresh
    }

    /** This member's index in the group. */
    fun index(c: Context): Int = prefs(c).getInt(KEY_INDEX, 0)
    fun setIndex(c: Context, value: Int) {
        prefs(c).edit().putInt(KEY_INDEX, value).apply()
    }

    /** Which bulb family to emit. Defaults to LampSmart Pro v2. */
    fun codecId(c: Context): String = prefs(c).getString(KEY_CODEC, null)
        ?: "lampsmart_pro_v2"

    fun setCodecId(c: Context, id: String) {
        prefs(c).edit().putString(KEY_CODEC, id).apply()
    }

    /** Transmit counter. */
    fun txCount(c: Context): Int = prefs(c).getInt(KEY_TX_COUNT, 0)
    fun setTxCount(c: Context, value: Int) {
        prefs(c).edit().putInt(KEY_TX_COUNT, value).apply()
    }

    /** Whether the pair command has been sent (send-once). */
    fun pairSent(c: Context): Boolean = prefs(c).getBoolean(KEY_PAIR_SENT, false)
    /**
     * Only ever sets true; nothing in this object clears the flag.
     */
    fun setPairSent(c: Context) {
        prefs(c).edit().putBoolean(KEY_PAIR_SENT, true).apply()
    }

    /** Last-chosen brightness. */
    fun brightness(c: Context): Float = prefs(c).getFloat(KEY_BRIGHTNESS, 0.8f)

    /** Last-chosen warmth. */
    fun warmth(c: Context): Float = prefs(c).getFloat(KEY_WARMTH, 0.5f)

    /**
     * Both levels go in one edit. The defaults 0.8 and 0.5 apply only until the first save.
     */
    fun setLevels(c: Context, brightness: Float, warmth: Float) {
        prefs(c).edit().putFloat(KEY_BRIGHTNESS, brightness).putFloat(KEY_WARMTH, warmth).apply()
    }

    /** Display name of the zone; blank names fall back to "My room". */
    fun roomName(c: Context): String =
        prefs(c).getString(KEY_ROOM, null) ?: "My room"

    fun setRoomName(c: Context, name: String) {
        // Trimmed before storing, and blank input becomes "My room": " Den " is stored as "Den", "
        // " as "My room".
        val clean = name.trim().ifBlank { "My room" }
        prefs(c).edit().putString(KEY_ROOM, clean).apply()
    }

    /** Current local zone as a [ZoneDef]. */
    fun zoneDef(c: Context): ZoneDef =
        ZoneDef(
            "room",
            roomName(c),
            codecId(c),
            BleAdvConfig(
                groupId(c),
                index(c),
                txCount(c),
                0,
            ),
        )
}
