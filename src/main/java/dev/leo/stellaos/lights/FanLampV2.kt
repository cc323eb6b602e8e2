package dev.leo.stellaos.lights

// Codec Fan Lamp de famille V2 : lampsmart_pro_v2 / v3 / fanlamp_pro_v2.
// Blanchiment X-BOXES, CRC HQX seedé, signature AES optionnelle.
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
                u8(XBOXES, (((seed + i + 9) and 0x1F)) + salt) xor seed xor u8(buffer, i)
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
        val encrypst2 = concat(
            buffer.copyOfRange(0, 2),
            whitenV2(
                buffer.copyOfRange(2, buffer.size - 2), seed and 0xFF, (u8(buffer, 1) and 0x3) shl 5,
            ),
            buffer.copyOfRange(buffer.size - 2, buffer.size),
        )
        return concat(encrypst2, u16le(crcHqx(encrypst2, 0xFFFF xor seed)))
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
