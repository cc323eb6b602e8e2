/*
 * Frames v1 fan-lamp commands: convertFromEnc packs a command and config into a 14-byte block
 * (opcode, key, three args, txCount, param, r, challenge, seed, CRC), and encrypt appends a second
 * CRC, then reverses and whitens it. Decoding runs the reverse path and returns null when either
 * CRC, the arg2 byte or the challenge byte disagrees.
 */
package dev.leo.stellaos.lights

/** The fixed v1 prefix, sent reversed and whitened after the header. */
internal val V1_PREFIX: ByteArray = bytes(0xAA, 0x98, 0x43, 0xAF, 0x0B, 0x46, 0x46, 0x46)

/** The second light's commands, which never carry arg2. */
internal val SECOND_LIGHT_CMDS: Set<Int> = setOf(LightCmd.SECOND_ON, LightCmd.SECOND_OFF, 0x1E, 0x1F)

/** v1 lamp codec. */
open class FanLampV1(
    id: String,
    private val arg2: Int,
    private val arg2OnlyOnPair: Boolean = true,
    private val xor1: Boolean = false,
) : FanLampCodec(id, CodecFamily.V1) {
    private var forcedCrc2: Int? = null
    override val seedMax = 65525

    /** Prefix appended (reversed and whitened) after the user header. */
    protected open val prefixBytes: ByteArray = V1_PREFIX

    fun setForcedCrc2(value: Int) = apply { forcedCrc2 = value }

    // Shrinks len by the prefix size: 24 - 8 = 16, which is the 14-byte block plus the 2-byte CRC
    // that encrypt adds, and decode then expects exactly that length.
    override fun setHeader(vararg header: Int) = apply {
        this.header = concat(bytes(*header), whiten(reverseAll(prefixBytes), 0x6f))
        len -= prefixBytes.size
    }

    // A forced value replaces the computed CRC both when encoding and when verifying in decrypt.
    private fun crc2(buffer: ByteArray): Int = forcedCrc2 ?: crcHqx(buffer, 0xa5be)

    override fun encrypt(buffer: ByteArray): ByteArray =
        whiten(reverseAll(concat(buffer, u16be(crc2(buffer)))), 0x0c)

    // Undoes encrypt in reverse order, returning null when the trailing CRC doesn't match the data
    // before it.
    override fun decrypt(buffer: ByteArray): ByteArray? {
        val b = reverseAll(whiten(buffer, 0x0c))
        val data = b.copyOfRange(0, b.size - 2)
        if (crc2(data) != u16beAt(b, b.size - 2)) return null
        return data
    }

    /** The byte that goes in b[5]/arg2 for a given opcode (mode-dependent). */
    private fun resolveArg2(cmd: Int, arg2In: Int): Int = when (cmd) {
        0x22 -> arg2In // passes through unchanged
        LightCmd.PAIR -> arg2 // PAIR always carries the configured arg2
        else -> if (arg2OnlyOnPair || cmd in SECOND_LIGHT_CMDS) 0 else arg2
    }

    override fun convertFromEnc(cmd: BleAdvEncCmd, config: BleAdvConfig): ByteArray {
        val isPair = cmd.cmd == LightCmd.PAIR
        // Only the seed's low byte is sent as the challenge; the full seed follows at bytes 10–11.
        val challenge = config.seed and 0xff
        val p = concat(
            bytes(cmd.cmd),
            u16le((config.id and 0x0000f0ff) or ((config.index and 0x0f) shl 8)), // key
            bytes(
                if (isPair) config.id and 0xff else cmd.arg0,
                if (isPair) (config.id shr 8) and 0xf0 else cmd.arg1,
                resolveArg2(cmd.cmd, cmd.arg2),
                config.txCount,
                if (arg2 == 0 && isPair) u8(header, 0) else cmd.param,
                if (xor1) challenge xor 1 else ((config.id shr 16) and 0xff) xor challenge, // r
                if (xor1) challenge xor 1 else challenge, // challenge, xor 1
            ),
            u16be(config.seed),
        )
        // The inner CRC is keyed by the inverted seed, so convertToEnc has to read the seed before
        // it can check this CRC.
        return concat(p, u16be(crcHqx(p, config.seed xor 0xffff)))
    }

    override fun convertToEnc(p: ByteArray): DecodedAdv? {
        val seed = u16beAt(p, 10)
        val challenge = seed and 0xff
        if (crcHqx(p.copyOfRange(0, 12), 0xffff xor seed) != u16beAt(p, 12)) return null
        // Rejects a byte 5 that resolveArg2 would not have produced for this opcode under this
        // codec's settings.
        if (resolveArg2(u8(p, 0), u8(p, 5)) != u8(p, 5)) return null
        if ((if (xor1) challenge xor 1 else challenge) != u8(p, 9)) return null
        val key = u16leAt(p, 1)
        // Only the id bits kept by the 0xf0ff mask plus bits 16–23 come back, since bits 8–11 of
        // the key carry the index.
        val config = BleAdvConfig(
            id = (key and 0x0000f0ff) or ((u8(p, 8) xor challenge) shl 16),
            index = (key and 0xf00) shr 8,
            txCount = u8(p, 6),
            seed = seed,
        )
        val code = u8(p, 0)
        val cmd = if (code != LightCmd.PAIR) {
            BleAdvEncCmd(code, u8(p, 7), u8(p, 3), u8(p, 4), if (code == 0x22) u8(p, 5) else 0)
        } else {
            // PAIR sends id bytes in place of arg0 and arg1, so they must agree with the id
            // rebuilt from the key.
            if ((config.id and 0xff) != u8(p, 3)) return null
            if (((config.id shr 8) and 0xf0) != u8(p, 4)) return null
            BleAdvEncCmd(code, if (arg2 != 0) u8(p, 7) else 0)
        }
        return DecodedAdv(cmd, config)
    }
}
