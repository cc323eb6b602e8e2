package dev.leo.stellaos.lights

/**
 * Un effet d'éclairage : une suite de niveaux de luminosité joués à
 * [stepGapMs] d'intervalle.
 */
interface LightEffect {
    fun levelAt(elapsedMs: Long): Float?

    val stepGapMs: Long
    val label: String

    /** Durée d'émission d'une trame. */
    val burstMs: Long get() = DEFAULT_BURST_MS

    /** Intervalle réellement tenu entre deux pas : au moins [burstMs] + 180 ms. */
    val effectiveStepGapMs: Long get() = maxOf(stepGapMs, burstMs + RADIO_QUIET_GAP_MS)

    /** Nombre de pas par seconde. */
    val ratePerSecond: Float get() = 1_000f / effectiveStepGapMs
}
