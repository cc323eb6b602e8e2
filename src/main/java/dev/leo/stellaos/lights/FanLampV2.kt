package dev.leo.stellaos.lights

// Codec Fan Lamp de famille V2 : lampsmart_pro_v2 / v3 / fanlamp_pro_v2.
// Blanchiment X-BOXES, CRC HQX seedé, signature AES optionnelle.

/** The V2 whitening table, indexed by the seeded position plus a 0, 32, 64 or 96 salt. */
internal val XBOXES: ByteArray = bytes(
    0xB7, 0xFD, 0x93, 0x26, 0x36, 0x3F, 0xF7, 0xCC, 0x34, 0xA5, 0xE5, 0xF1, 0x71, 0xD8, 0x31, 0x15,
    0x04, 0xC7, 0x23, 0xC3, 0x18, 0x96, 0x05, 0x9A, 0x07, 0x12, 0x80, 0xE2, 0xEB, 0x27, 0xB2, 0x75,
    0xD0, 0xEF, 0xAA, 0xFB, 0x43, 0x4D, 0x33, 0x85, 0x45, 0xF9, 0x02, 0x7F, 0x50, 0x3C, 0x9F, 0xA8,
    0x51, 0xA3, 0x40, 0x8F, 0x92, 0x9D, 0x38, 0xF5, 0xBC, 0xB6, 0xDA, 0x21, 0x10, 0xFF, 0xF3, 0xD2,
    0xE0, 0x32, 0x3A, 0x0A, 0x49, 0x06, 0x24, 0x5C, 0xC2, 0xD3, 0xAC, 0x62, 0x91, 0x95, 0xE4, 0x79,
    0xE7, 0xC8, 0x37, 0x6D, 0x8D, 0xD5, 0x4E, 0xA9, 0x6C, 0x56, 0xF4, 0xEA, 0x65, 0x7A, 0xAE, 0x08,
    0xE1, 0xF8, 0x98, 0x11, 0x69, 0xD9, 0x8E, 0x94, 0x9B, 0x1E, 0x87, 0xE9, 0xCE, 0x55, 0x28, 0xDF,
    0x8C, 0xA1, 0x89, 0x0D, 0xBF, 0xE6, 0x42, 0x68, 0x41, 0x99, 0x2D, 0x0F, 0xB0, 0x54, 0xBB, 0x16,
)

/** The 13 bytes that follow the seed and txCount in the signing key: the last 13 of [XBOXES]. */
internal val SIGN_KEY_TAIL: ByteArray = XBOXES.copyOfRange(XBOXES.size - 13, XBOXES.size)

class FanLampV2(
    id: String,
    private val deviceType: Int,
    private val defaultPrefix: ByteArray,
) : FanLampCodec(id, CodecFamily.V2) {

    override val seedMax: Int = 0xFFF5

    /**
     * V2 entries in LightCodecs never call setHeader, so this header is the one they use.
     */
    init { setHeader(0xF0, 0x08) }

    /**
     * Each byte is XORed with a table byte and the low seed byte, so the same call also undoes it.
     * The salt is 0, 32, 64 or 96, keeping the table index in 0..127.
     */
    private fun whitenV2(buffer: ByteArray, seed: Int, salt: Int): ByteArray =
        ByteArray(buffer.size) { i ->
            (
                u8(XBOXES, ((seed + i + 9) and 0x1F) + salt) xor seed xor u8(buffer, i)
            ).toByte()
        }

    /** Clé = seed (2 octets, little-endian) + txCount + [SIGN_KEY_TAIL], bloc =
     *  str[1:17], résultat uint16_le des 2 premiers octets du bloc chiffré ; 0 devient 0xFFFF. */
    private fun sign(str: ByteArray, txCount: Int, seed: Int): Int {
        val key = concat(
            bytes(seed and 0xFF, (seed shr 8) and 0xFF, txCount), SIGN_KEY_TAIL,
        )
        val r = u16leAt(aes128EncryptBlock(key, str), 0)
        // Zero is reserved because convertToEnc reads a zero signature as unsigned, so a zero
        // result is sent as 0xFFFF.
        return if (r != 0) r else 0xFFFF
    }

    override fun encrypt(buffer: ByteArray): ByteArray {
        // The first two bytes and the trailing seed stay in clear. The CRC, seeded from the seed,
        // also covers the seed bytes.
        val seed = u16leAt(buffer, buffer.size - 2)
        val whitened = concat(
            buffer.copyOfRange(0, 2),
            whitenV2(
                buffer.copyOfRange(2, buffer.size - 2), seed and 0xFF, (u8(buffer, 1) and 0x3) shl 5,
            ),
            buffer.copyOfRange(buffer.size - 2, buffer.size),
        )
        return concat(whitened, u16le(crcHqx(whitened, 0xFFFF xor seed)))
    }

    override fun decrypt(buffer: ByteArray): ByteArray? {
        // Here the seed sits just before the trailing CRC. A CRC mismatch drops the frame, and the
        // CRC is not part of the result.
        val seed = u16leAt(buffer, buffer.size - 4)
        val crc = crcHqx(buffer.copyOfRange(0, buffer.size - 2), 0xFFFF xor seed)
        if (crc != u16leAt(buffer, buffer.size - 2)) return null
        return concat(
            buffer.copyOfRange(0, 2),
            whitenV2(
                buffer.copyOfRange(2, buffer.size - 4), seed and 0xFF, (u8(buffer, 1) and 0x3) shl 5,
            ),
            buffer.copyOfRange(buffer.size - 4, buffer.size - 2),
        )
    }

    override fun convertFromEnc(cmd: BleAdvEncCmd, config: BleAdvConfig): ByteArray {
        val prefix = config.prefix ?: defaultPrefix
        // With a 3-byte prefix, part1 is 17 bytes. The signature then lands at 17, the zero byte
        // at 19 and the seed at 20, matching the fixed offsets read back in convertToEnc.
        val part1 = concat(
            prefix, bytes(config.txCount),
            u16le(deviceType), u32le(config.id),
            bytes(
                config.index,
                cmd.cmd, 0, cmd.param, cmd.arg0, cmd.arg1, cmd.arg2,
            ),
        )
        // Signature = sign(part1[1:17], part1[3]) si withSign, sinon 0.
        val signature = if (config.withSign) {
            // part1[1:17] is exactly one 16-byte AES block, and part1[3] is txCount.
            sign(part1.copyOfRange(1, 17), u8(part1, 3), config.seed)
        } else {
            0
        }
        return concat(part1, u16le(signature), bytes(0), u16le(config.seed))
    }

    override fun convertToEnc(decoded: ByteArray): DecodedAdv? {
        val seed = u16leAt(decoded, decoded.size - 2)
        // Signature = uint16_le(decoded[-5:-3]). Si elle est non nulle, elle doit
        // correspondre à la signature recalculée, sinon la trame est refusée.
        val advSign = u16leAt(decoded, decoded.size - 5)
        if (advSign != 0 && sign(decoded.copyOfRange(1, 17), u8(decoded, 3), seed) != advSign) return null
        // The prefix is not compared, so any V2 codec with the same deviceType decodes this frame.
        if (deviceType != u16leAt(decoded, 4)) return null

        val command = BleAdvEncCmd(u8(decoded, 11), u8(decoded, 13), u8(decoded, 14), u8(decoded, 15), u8(decoded, 16))
        val config = BleAdvConfig(
            id = u32leAt(decoded, 6),
            index = u8(decoded, 10),
            txCount = u8(decoded, 3),
            seed = seed,
            withSign = advSign != 0,
            prefix = decoded.copyOfRange(0, 3),
        )
        return DecodedAdv(command, config)
    }
}
