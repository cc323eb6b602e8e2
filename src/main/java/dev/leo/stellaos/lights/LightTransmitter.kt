package dev.leo.stellaos.lights

/**
 * Quiet gap, in milliseconds, kept between radio transmissions.
 */
const val RADIO_QUIET_GAP_MS = 180L

/**
 * Anything that can broadcast a light codec's [Advertisement].
 */
interface LightTransmitter {
    /** Display name of this transmitter. */
    val name: String

    /** Does this transport exist on this device, right now. */
    suspend fun isAvailable(): Boolean

    /**
     * Suspends for the transmission of adv, shaped by timing.
     */
    suspend fun send(adv: Advertisement, timing: TxTiming)
}
