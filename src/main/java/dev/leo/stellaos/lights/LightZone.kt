package dev.leo.stellaos.lights

/**
 * Clears bits 8-11, the v1 sub-index window, and everything above bit 23; for example, 0x123456
 * normalises to 0x123056.
 */
const val GROUP_ID_MASK = 0xFFF0_FF

/** `true` for a flat 24-bit id with the sub-index window clear. */
fun isValidGroupId(id: Int): Boolean =
    id in 0..0x00FF_FFFF && (id and GROUP_ID_MASK.inv()) == 0

/** Force an id into a valid, addressable v1 group id. */
fun normaliseGroupId(id: Int): Int = id and GROUP_ID_MASK

/** A fresh, valid group id. */
fun newGroupId(): Int = normaliseGroupId((0..0x00FF_FFFF).random())

/**
 * A light group: a [ZoneDef] + its [FanLampCodec] + the rolling advertising
 * config, plus a small command vocabulary.
 *
 * Each send advances the config through the codec, then encodes the command
 * for it and hands the frame to the transmitter.
 */
class LightZone(
    val def: ZoneDef,
    initialState: ZoneState = ZoneState(),
) {
    private val codec = LightCodecs.of(def.codecId)
    private var config = def.config
    var state = initialState
        private set

    /// The protocol family this zone's codec speaks.
    val family get() = codec.family

    /// The codec's quick timing.
    val quickTiming get() = codec.quickTiming

    /// The advertising config the next send advances from.
    val currentConfig: BleAdvConfig get() = config

    init {
        // On v1, bits 8-11 of the group id carry the sub-index, so an id that sets
        // them is rejected up front; other families skip this check.
        require(codec.family != CodecFamily.V1 || isValidGroupId(def.config.id)) {
            "zone \"${def.key}\": group id 0x${def.config.id.toString(16)} is not addressable on " +
                "${def.codecId} (bits 8-11 carry the sub-index and must be 0; " +
                "try 0x${normaliseGroupId(def.config.id).toString(16)})"
        }
        require(def.config.index in 0..15) {
            "zone \"${def.key}\": index ${def.config.index} is out of range (0-15)"
        }
    }

    /** Build, encode and shout a single command, then record when it was sent. */
    private suspend fun send(
        tx: LightTransmitter,
        cmd: BleAdvEncCmd,
        now: Long,
        timing: TxTiming = codec.timing,
    ) {
        // The config advances before encoding, so even the first send uses the codec's next config
        // and never def.config as given. If tx.send throws, the advanced config is kept but
        // lastSentMs is not updated.
        config = codec.nextConfig(config)
        tx.send(codec.encode(cmd, config), timing)
        state = state.copy(lastSentMs = now)
    }

    suspend fun turnOn(tx: LightTransmitter, now: Long = 0L) {
        send(tx, turnOnCmd(), now)
        // This is set only after send returns, so a throwing send leaves isOn as it was.
        state = state.copy(isOn = true)
    }

    suspend fun turnOff(tx: LightTransmitter, now: Long = 0L) {
        send(tx, turnOffCmd(), now)
        state = state.copy(isOn = false)
    }

    /**
     * Set level + warmth in one shot. A brightness of 0 marks the zone off.
     */
    suspend fun setLight(
        tx: LightTransmitter,
        brightness: Float,
        warmth: Float,
        now: Long = 0L,
        /**
         * Override the on-air timing for this level set; defaults to the codec's
         * own timing.
         */
        timing: TxTiming = codec.timing,
    ) {
        send(tx, setCctCmd(family, brightness, warmth), now,
            timing)
        // Any brightness not above 0, including negative values, marks the zone off.
        state = state.copy(brightness = brightness, warmth = warmth, isOn = brightness > 0f)
    }

    /**
     * Send a pairing command. Unlike the rest of this vocabulary, this does NOT
     * rewrite [state] beyond the last-sent time.
     */
    suspend fun pair(tx: LightTransmitter, now: Long = 0L) {
        // isOn, brightness and warmth stay as they were; only lastSentMs and the config move on.
        send(tx, pairCmd(), now)
    }

    /**
     * Send an unpair command.
     */
    suspend fun unpair(tx: LightTransmitter, now: Long = 0L) {
        send(tx, unpairCmd(), now)
    }
}
