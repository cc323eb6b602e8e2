package dev.leo.stellaos.lights

/**
 * BLE advertisement codec for fan-lamps (v1/v2 framing).
 *
 *  - `encode(cmd, config)` → the raw advertising packet body (for a BLE stack to TX),
 *  - `decode(advertisement)` → `{cmd, config}` or null on framing/CRC failure.
 */
abstract class FanLampCodec(val id: String, val family: CodecFamily) {
    /**
     * Null is passed through unchanged to each encoded Advertisement.
     */
    protected var adFlag: Int? = null
    protected var adType = 0
    /** Position in the payload where the fixed header bytes are inserted. */
    protected var headerStartPos = 0

    /** Max challenge seed; 0 = don't enforce a rolling seed. */
    protected open val seedMax = 0

    /** Length of encrypted data in the payload. */
    protected var len = 24

    /**
     * Empty by default, so encode inserts nothing and decode checks nothing until setHeader runs.
     */
    protected var header = ByteArray(0)

    private val txStep = 1
    /**
     * txCount wraps at this value: 124 advances to (124 + 1) % 125 = 0.
     */
    private val txMax = 125

    /** Default transmit timing. */
    open val timing: TxTiming = TxTiming(300L, 10L, 4)

    /** Faster, single-burst timing. */
    val quickTiming = TxTiming(DEFAULT_BURST_MS, 0L, 1)

    // ——— Builder setters ———

    open fun setHeader(vararg header: Int) = apply { this.header = bytes(*header) }
    fun setBle(adFlag: Int?, adType: Int) = apply {
        this.adFlag = adFlag
        this.adType = adType
    }

    // ——— Subclass hooks ———
    protected abstract fun convertFromEnc(cmd: BleAdvEncCmd, config: BleAdvConfig): ByteArray
    protected abstract fun convertToEnc(decoded: ByteArray): DecodedAdv?
    protected abstract fun encrypt(buffer: ByteArray): ByteArray
    protected abstract fun decrypt(buffer: ByteArray): ByteArray?

    /**
     * Advance a config to the next transmission window: increments txCount, and seeds a random
     * challenge when none was set.
     */
    fun nextConfig(config: BleAdvConfig, random: () -> Int = { defaultSeed() }): BleAdvConfig =
        config.copy(
            txCount = (config.txCount + txStep) % txMax,
            seed = if (config.seed == 0 && seedMax > 0) random() else config.seed,
        )

    /**
     * Yields 1..seedMax, never 0, so a seeded config is not reseeded by later nextConfig calls.
     */
    private fun defaultSeed(): Int = (0 until seedMax).random() + 1

    /** Build the raw advertising packet for `cmd` under `config`. */
    fun encode(cmd: BleAdvEncCmd, config: BleAdvConfig): Advertisement {
        var payload = convertFromEnc(cmd, config)
        payload = encrypt(payload)
        // The header goes in after encryption, so it is sent as-is; decode must strip it before
        // decrypting.
        payload = concat(payload.copyOfRange(0, headerStartPos), header, payload.copyOfRange(headerStartPos, payload.size))
        return Advertisement(adType, payload, adFlag)
    }

    /** Decode a received advertisement → `{cmd, config}`, or null if invalid. */
    fun decode(adv: Advertisement): DecodedAdv? {
        var raw = adv.payload
        if (adv.adType != adType) return null
        // The payload without header and leading bytes must be exactly len bytes. This also keeps
        // the header comparison below within bounds.
        if (raw.size - header.size - headerStartPos != len) return null
        // Verify the fixed header bytes sit at headerStartPos
        for (i in header.indices) {
            if (raw[headerStartPos + i] != header[i]) return null
        }
        // Strip the header, decrypt, then convert
        raw = concat(raw.copyOfRange(0, headerStartPos), raw.copyOfRange(headerStartPos + header.size, raw.size))
        val plain = decrypt(raw) ?: return null
        return convertToEnc(plain)
    }
}
