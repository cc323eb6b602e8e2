/*
 * Sends one turn-on frame for the codec, zone id and index currently held in UI state. It goes
 * through the tap, so its bytes are shown and logged before reaching the radio.
 */
package dev.leo.stellaos

import androidx.compose.runtime.MutableState

import dev.leo.stellaos.lights.BleAdvConfig
import dev.leo.stellaos.lights.LightCodecs
import dev.leo.stellaos.lights.TxTiming
import dev.leo.stellaos.lights.turnOnCmd

internal class SendTurnOnAction(
    private val tap: TapTransmitter,
    private val codecIdState: MutableState<String>,
    private val groupIdState: MutableState<Int>,
    private val groupIndexState: MutableState<Int>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val codec = LightCodecs.of(codecIdState.value)
        // The third field, which LightsPrefs.zoneDef fills with the transmit counter, is 0 here.
        // nextConfig returns the config that the frame is encoded with.
        val config = codec.nextConfig(
            BleAdvConfig(
                groupIdState.value,
                groupIndexState.value,
                0,
                0,
            ),
        )
        val adv = codec.encode(turnOnCmd(), config)
        tap.send(adv, TxTiming(400L, 0L, 1))
    }
}
