package dev.leo.stellaos.lights

/**
 * A [LightTransmitter] that captures what would be broadcast instead of touching
 * a radio.
 */
class RecordingTransmitter(override val name: String = "recording") : LightTransmitter {

    /** One captured "shout": the frame plus how it was being broadcast. */
    class Shout(val adv: Advertisement, val timing: TxTiming)

    /**
     * sent returns this same list rather than a copy, so it reflects later sends and clear().
     */
    private val _sent = mutableListOf<Shout>()
    /** Everything transmitted so far. */
    val sent: List<Shout> get() = _sent

    override suspend fun send(adv: Advertisement, timing: TxTiming) {
        _sent += Shout(adv, timing)
    }

    /**
     * This always reports true, as no radio is involved.
     */
    override suspend fun isAvailable(): Boolean = true

    /** Forget what was broadcast. */
    fun clear() = _sent.clear()
}
