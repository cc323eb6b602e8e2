package dev.leo.stellaos.lights

/**
 * All fields are vals, so changes go through copy().
 */
data class ZoneState(
    val on: Boolean = false,
    val brightness: Float = 0.8f,
    val warmth: Float = 0.5f,
    val lastCommandAt: Long? = null,
)
