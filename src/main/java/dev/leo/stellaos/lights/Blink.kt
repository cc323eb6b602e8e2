package dev.leo.stellaos.lights

data class Blink(
    val times: Int = 3,
    val dipTo: Float = 0.05f,
    val flashTo: Float = 1f,
    val restoreTo: Float = 0.8f,
    override val stepGapMs: Long = 0L,
    override val burstMs: Long = 120L,
) : LightEffect {
    override val label = "Blink"
    override fun levelAt(elapsedMs: Long): Float? {
        // Each step lasts effectiveStepGapMs; with a 100 ms gap, 350 ms elapsed gives step 3, a
        // flash.
        val step = (elapsedMs / effectiveStepGapMs).toInt()
        // Each blink is one dip and one flash, so three blinks use steps 0–5 and restore at step
        // 6.
        val total = times * 2
        return when {
            step < total -> if (step % 2 == 0) dipTo else flashTo  // dip, raise, dip, raise, …
            step == total -> restoreTo                             // settle back at the end
            else -> null                                           // past the end of the effect
        }
    }
}
