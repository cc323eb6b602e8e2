/*
 * Turns the zone off through the tap transmitter, passing the current wall-clock time in
 * milliseconds.
 */
package dev.leo.stellaos

import dev.leo.stellaos.lights.LightZone

internal class TurnOffAction(
    private val zone: LightZone,
    private val tap: TapTransmitter,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val now = System.currentTimeMillis()
        zone.turnOff(tap, now)
    }
}
