/*
 * Steps a light zone through an effect's levels at fixed time gaps, and gives a log-scale blend of
 * lux values.
 */
package dev.leo.stellaos.lights

import kotlinx.coroutines.delay
import kotlin.math.pow

const val DEFAULT_BURST_MS = 220L

// Perceptual (log-intensity) interpolation between two lux values.
fun perceptual(low: Float, high: Float, t: Double): Float {
    val lo = low.coerceAtLeast(0.001f)
    // Low is clamped so a zero low cannot divide by zero; for example, low 1, high 100 and t 0.5
    // give 10.
    return (lo * (high / lo).toDouble().pow(t.coerceIn(0.0, 1.0))).toFloat()
}

suspend fun LightZone.runEffect(
    tx: LightTransmitter,
    effect: LightEffect,
    warmth: Float = 0.5f,
    now: () -> Long = { System.currentTimeMillis() },
    sleep: suspend (Long) -> Unit = { delay(it) },
    onStep: (Float) -> Unit = {},
) {
    val gap = effect.effectiveStepGapMs
    if (!state.isOn) turnOn(tx, now())
    val start = now()
    var k = 0L
    while (true) {
        val lux = effect.levelAt(k * gap) ?: break // null = effect end
        setLight(tx, lux, warmth, now(), TxTiming(effect.burstMs, 0L, 1))
        onStep(lux)
        k++
        val wait = start + k * gap - now()
        // Each wait targets start plus k gaps, so slow sends do not add up as drift; when running
        // behind, the loop skips the sleep.
        if (wait > 0) sleep(wait)
    }
}
