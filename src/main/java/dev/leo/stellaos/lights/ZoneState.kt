/*
 * Holds one zone's immutable on/off state, brightness, warmth and last-send time; lastSentMs
 * defaults to null.
 */
package dev.leo.stellaos.lights

data class ZoneState(
    val isOn: Boolean = false,
    val brightness: Float = 0.8f,
    val warmth: Float = 0.5f,
    val lastSentMs: Long? = null,
)
