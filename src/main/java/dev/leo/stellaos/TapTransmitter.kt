/*
 * Wraps the BLE transmitter so that each outgoing frame is turned into raw advertisement bytes,
 * published as hex to a Compose state and logged. The frame is then handed to the radio unchanged,
 * and the other LightTransmitter members delegate to the radio.
 */
package dev.leo.stellaos

import android.util.Log

import androidx.compose.runtime.MutableState

import dev.leo.stellaos.lights.Advertisement
import dev.leo.stellaos.lights.AndroidBleTransmitter
import dev.leo.stellaos.lights.LightTransmitter
import dev.leo.stellaos.lights.TxTiming
import dev.leo.stellaos.lights.toHex
import dev.leo.stellaos.lights.toRawAdv

/** Pass-through that records and logs the bytes of each frame before sending it. */
class TapTransmitter(
    private val radio: AndroidBleTransmitter,
    private val lastBytes: MutableState<String>,
) : LightTransmitter by radio {
    override val name = radio.name

    override suspend fun send(adv: Advertisement, timing: TxTiming) {
        // The raw bytes serve only display and logging. radio.send still gets the original
        // Advertisement.
        val raw = toRawAdv(adv)
        lastBytes.value = raw.toHex()
        Log.i("Stella", "tx adType=0x${adv.adType.toString(16)} ${raw.size}B ${raw.toHex()}")

        radio.send(adv, timing)
    }
}
