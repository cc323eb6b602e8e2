package dev.leo.stellaos.lights

/**
 * How an Advertisement is shouted: how long, how far apart, and how many times.
 */
data class TxTiming(
    /** Broadcast duration, in ms. */
    val durationMs: Long = 750L,
    /** Advertising interval, in ms. */
    val intervalMs: Long = 30L,
    /** How many repeats make up one shout. */
    val repeat: Int = 9,
)
