/*
 * Byte-level helpers for advertisement packets: whiten XORs data with a 7-bit LFSR keystream,
 * reverse8 and reverseAll mirror the bit order inside each byte, crcHqx computes a CCITT CRC, and
 * the u16/u32 helpers pack or read integers in either byte order. The readers go through u8, so
 * signed bytes read as 0..255. The JvmName wrappers expose each extension as a plain function.
 * bytes, concat, toHex and hexToBytes build and print buffers.
 */
package dev.leo.stellaos.lights

import java.util.Locale

/** XORs each byte with the output of a 7-bit whitening LFSR started at [seed], plus [xorer]. */
fun whiten(buffer: ByteArray, seed: Int, xorer: Int = 0x00): ByteArray {
    val out = ByteArray(buffer.size)
    var r = seed
    val n = buffer.size
    for (i in 0 until n) {
        var b = 0
        // Each step shifts the register left; a bit reaching 0x80 is folded back with 0x11 and
        // becomes output bit j, so keystream bits fill each byte from the low end.
        for (j in 0 until 8) {
            r = r shl 1
            if (r and 0x80 != 0) {
                r = r xor 0x11
                b = b or (1 shl j)
            }
            r = r and 0x7F
        }
        out[i] = ((buffer[i].toInt() and 0xFF) xor b xor xorer).toByte()
    }
    return out
}

fun reverse8(value: Int): Int {
    var x = value and 0xFF
    // Swaps adjacent bits, then pairs, then nibbles; for example 0xB0 ends as 0x0D.
    x = ((x and 0x55) shl 1) or ((x and 0xAA) shr 1)
    x = ((x and 0x33) shl 2) or ((x and 0xCC) shr 2)
    x = ((x and 0x0F) shl 4) or ((x and 0xF0) shr 4)
    return x and 0xFF
}

fun reverseAll(buffer: ByteArray): ByteArray = ByteArray(buffer.size) { reverse8(buffer[it].toInt()).toByte() }

/** CRC-16/CCITT (poly 0x1021), MSB-first, no table. */
fun crcHqx(buffer: ByteArray, seed: Int): Int {
    var crc = seed and 0xFFFF
    for (b in buffer) {
        // The byte enters the top 8 bits of the CRC; an empty buffer returns the masked seed
        // unchanged.
        crc = crc xor (((b.toInt() and 0xFF) shl 8) and 0xFFFF)
        repeat(8) {
            crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF
        }
    }
    return crc
}

/** Big-endian 16-bit. */
fun u16be(n: Int): ByteArray = byteArrayOf(((n shr 8) and 0xFF).toByte(), (n and 0xFF).toByte())

/** Little-endian 16-bit. */
fun u16le(n: Int): ByteArray = byteArrayOf((n and 0xFF).toByte(), ((n shr 8) and 0xFF).toByte())

/** Little-endian 32-bit. */
fun u32le(n: Int): ByteArray = byteArrayOf(
    (n and 0xFF).toByte(),
    ((n shr 8) and 0xFF).toByte(),
    ((n shr 16) and 0xFF).toByte(),
    ((n shr 24) and 0xFF).toByte(),
)

fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF
@JvmName("u8Of") fun u8(buf: ByteArray, index: Int): Int = buf.u8(index)

fun ByteArray.u16beAt(index: Int): Int = (u8(index) shl 8) or u8(index + 1)
@JvmName("u16beAtOf") fun u16beAt(buf: ByteArray, index: Int): Int = buf.u16beAt(index)

fun ByteArray.u16leAt(index: Int): Int = u8(index) or (u8(index + 1) shl 8)
@JvmName("u16leAtOf") fun u16leAt(buf: ByteArray, index: Int): Int = buf.u16leAt(index)

/**
 * The byte at index+3 lands in the sign bit, so a value of 0x80 or more there gives a negative
 * Int.
 */
fun ByteArray.u32leAt(index: Int): Int = u8(index) or (u8(index + 1) shl 8) or (u8(index + 2) shl 16) or (u8(index + 3) shl 24)
@JvmName("u32leAtOf") fun u32leAt(buf: ByteArray, index: Int): Int = buf.u32leAt(index)

/** Builds a [ByteArray] from raw ints, truncating each value to a byte. */
fun bytes(vararg values: Int): ByteArray = ByteArray(values.size) { values[it].toByte() }

fun concat(vararg parts: ByteArray): ByteArray {
    val total = parts.sumOf { it.size }
    val out = ByteArray(total)
    var at = 0
    for (part in parts) {
        part.copyInto(out, at)
        at += part.size
    }
    return out
}

fun ByteArray.toHex(separator: String = "."): String =
    joinToString(separator) { (it.toInt() and 0xFF).toString(16).padStart(2, '0').uppercase(Locale.ROOT) }

/** Parses a hex string (case-insensitive, any non-hex characters are ignored) into bytes. */
fun hexToBytes(hex: String): ByteArray {
    val clean = hex.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
    require(clean.length % 2 == 0) { "hex string has an odd number of digits" }
    // Each pair of kept digits becomes one byte, so "0A:ff" gives 0x0A, 0xFF.
    return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
