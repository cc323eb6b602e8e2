/*
 * Unit tests of edge cases in the lights code: one AES-128 block against a fixed test vector,
 * clamping of CCT levels, and refusal of malformed hex.
 */
package dev.leo.stellaos.lights

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FaultsTest {
    @Test
    fun aesMatchesFips197AppendixC1() {
        val key = ByteArray(16) { it.toByte() }
        val plain = hexToBytes("00112233445566778899AABBCCDDEEFF")
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", aes128EncryptBlock(key, plain).toHex(""))
    }

    @Test
    fun cctLevelsClampAtTheirEnds() {
        // Full brightness, cold: the cold channel would reach 510 and stops at 255.
        assertEquals(BleAdvEncCmd(LightCmd.CCT, arg1 = 255, arg2 = 0), setCctCmd(CodecFamily.V2, 1f, 0f))
        // Out-of-range inputs are clamped to 0..1 first.
        assertEquals(BleAdvEncCmd(LightCmd.CCT, arg0 = 0, arg1 = 255), setCctCmd(CodecFamily.V1, 2f, 7f))
        // Negative brightness clamps to 0 and leaves a CCT command with default arguments, which
        // the next line expects to read back as 0 and 0.5.
        assertEquals(BleAdvEncCmd(LightCmd.CCT), setCctCmd(CodecFamily.V1, -1f, 0.5f))
        assertEquals(CctLevels(0f, 0.5f), readCct(CodecFamily.V1, BleAdvEncCmd(LightCmd.CCT)))
    }

    @Test
    fun hexWithAnOddDigitCountIsRefused() {
        val error = assertThrows(IllegalArgumentException::class.java) { hexToBytes("0x1F") }
        // The message is compared word for word, so rewording it breaks this test.
        assertEquals("hex string has an odd number of digits", error.message)
    }
}
