package dev.leo.stellaos.lights

/** v1-aa lamp: same as v1 but with the extra `aa` trailer byte and a 0x55-led prefix. */
class FanLampV1aa(
    id: String,
    arg2: Int,
    arg2OnlyOnPair: Boolean = true,
    xor1: Boolean = false,
) : FanLampV1(id, arg2, arg2OnlyOnPair, xor1) {
    /**
     * The extra 0x55 byte lengthens the header and shortens len by one more.
     */
    override val prefixBytes: ByteArray = concat(bytes(0x55), V1_PREFIX)

    /**
     * A constant 0xaa trailer replaces the v1 CRC, and whitening uses 0x2b instead of 0x0c.
     */
    override fun encrypt(buffer: ByteArray): ByteArray =
        whiten(reverseAll(concat(buffer, bytes(0xaa))), 0x2b)

    override fun decrypt(buffer: ByteArray): ByteArray? {
        val b = reverseAll(whiten(buffer, 0x2b))
        // A wrong trailer is the only integrity check here, so a mismatch returns null.
        if (u8(b, b.size - 1) != 0xaa) return null
        return b.copyOfRange(0, b.size - 1)
    }
}
