package dev.leo.stellaos.lights

/**
 * Serializes an advertisement into raw AD structures (length, type, payload), preceded by a
 * Flags record when [Advertisement.adFlag] is set.
 */
fun toRawAdv(adv: Advertisement): ByteArray {
    // The length byte counts the type byte plus the payload, so 3 payload bytes give 4.
    val body = bytes(adv.payload.size + 1, adv.adType) + adv.payload
    return adv.adFlag?.let { bytes(2, 1, it) + body } ?: body
}
