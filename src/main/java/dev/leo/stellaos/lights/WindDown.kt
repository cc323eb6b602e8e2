package dev.leo.stellaos.lights

/**
 * Wind-down: a timed fade from [from] toward [floor] along the perceptual curve,
 * ending dark once [durationMs] has elapsed.
 */
data class WindDown(
    val from: Float = 1f,
    val durationMs: Long = 15 * 60_000L,
    val steps: Int = 60,
    val floor: Float = 0.02f,
) : LightEffect {
    override val label = "Wind down"
    /**
     * Defaults give 15000 ms between steps; steps must be nonzero or this division throws.
     */
    override val stepGapMs: Long get() = durationMs / steps

    override fun levelAt(elapsedMs: Long): Float? {
        // Exactly durationMs still yields 0f below; only later times return null.
        if (elapsedMs > durationMs) return null
        val t = (elapsedMs.toDouble() / durationMs).coerceIn(0.0, 1.0)
        if (t >= 1.0) return 0f // finished: end dark
        return perceptual(floor, from, 1.0 - t) // descend the perceptual curve
    }
}
