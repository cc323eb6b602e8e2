package dev.leo.stellaos.lights

/**
 * A sunrise: a gentle rise from (almost) dark to [peak] over [durationMs],
 * stepped along a perceptual curve.
 */
data class Sunrise(
    val durationMs: Long = 20 * 60_000L,
    val peak: Float = 1f,
    /**
     * How many levels the fade steps through over [durationMs]; this sets the gap
     * between steps.
     */
    val steps: Int = 80,
    /** Lowest level of the curve. */
    val floor: Float = 0.02f,
) : LightEffect {
    override val label = "Sunrise"

    // The total duration is set directly, so the per-step gap is derived from it.
    override val stepGapMs: Long get() = durationMs / steps

    override fun levelAt(elapsedMs: Long): Float? {
        if (elapsedMs > durationMs) return null // the rise has completed
        // This returns 0 rather than floor, so the first positive step jumps straight to floor.
        if (elapsedMs <= 0L) return 0f        // pre-start: off
        // At elapsedMs == durationMs, t is 1, so peak is still returned before null ends the
        // effect.
        val t = (elapsedMs.toDouble() / durationMs).coerceIn(0.0, 1.0)
        return perceptual(floor, peak, t)
    }
}
