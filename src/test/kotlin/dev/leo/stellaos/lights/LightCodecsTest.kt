/*
 * Tests the light codecs on captured scan records and on round trips. The dotted hex constants are
 * turned into bytes by hexToBytes and decoded with LightScanner.decodeAll, and every family must
 * decode exactly what it encodes.
 */
package dev.leo.stellaos.lights

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Real frames of these lamps, as a scan record's bytes. */
internal val V1_ON = "02.01.19.1B.03.77.F8.B6.5F.2B.5E.00.FC.31.51.D0.FE.D2.08.24.0A.BB.FC.1D.73.F4.85.8C.0B.7D.AC"
internal val V2_ON = "02.01.1A.1B.03.F0.08.20.80.B8.64.E1.22.C6.F2.D3.A7.67.7C.A4.9F.67.F6.B6.25.33.8B.53.2B.1A.20"
internal val V1_CCT = "02.01.19.1B.03.77.F8.B6.5F.2B.5E.00.FC.31.51.5C.FE.D2.90.BC.0A.AE.FC.F7.99.F4.6F.F9.F5.1C.9A"
internal val V2_CCT = "02.01.19.1B.03.F0.08.20.80.B8.CC.E1.22.C6.F2.D3.A7.67.4D.A4.9F.67.EF.AF.0D.5B.8B.53.2B.00.FD"

class LightCodecsTest {
    /**
     * single() fails unless the frame yields exactly one decoded result.
     */
    private fun only(frame: String) = LightScanner.decodeAll(hexToBytes(frame)).single()

    @Test
    fun decodesFramesHeardOnAir() {
        val v1 = only(V1_ON)
        assertEquals("fanlamp_pro_v1", v1.codecId)
        assertEquals(LightCmd.MAIN_ON, v1.cmd!!.cmd)
        assertEquals(BleAdvConfig(0x3D5022, 2, 1, 0x000B), v1.config)

        val v2 = only(V2_ON)
        assertEquals("fanlamp_pro_v2", v2.codecId)
        assertEquals(LightCmd.MAIN_ON, v2.cmd!!.cmd)
        assertEquals(BleAdvConfig(0xD2135C22.toInt(), 2, 16, 0x2B53, true, bytes(0x20, 0x80, 0x00)), v2.config)

        val v1Cct = only(V1_CCT)
        assertEquals("fanlamp_pro_v1", v1Cct.codecId)
        assertEquals(BleAdvEncCmd(LightCmd.CCT, arg0 = 25, arg1 = 25), v1Cct.cmd)
        assertEquals(0x3D5022, v1Cct.config!!.id)
        assertEquals(169, v1Cct.config.txCount)

        val v2Cct = only(V2_CCT)
        assertEquals("fanlamp_pro_v2", v2Cct.codecId)
        assertEquals(BleAdvEncCmd(LightCmd.CCT, arg1 = 25, arg2 = 25), v2Cct.cmd)
        assertEquals(184, v2Cct.config!!.txCount)

        // One byte changed: the CRC no longer holds, so no codec claims it and it is reported raw.
        val bent = hexToBytes(V2_ON).also { it[12] = (it[12] + 1).toByte() }
        // A frame no codec claims still comes back, with a null codec id and its AD type.
        val raw = LightScanner.decodeAll(bent).single()
        assertNull(raw.codecId)
        assertEquals(0x03, raw.adType)
    }

    @Test
    fun everyFamilyDecodesWhatItEncodes() {
        // v1, v1 aa, v2 and the r1 variant; the r1 frame carries the id's top byte as 1.
        for (id in listOf("fanlamp_pro_v1", "lampsmart_pro_vi1", "lampsmart_pro_v2", "lampsmart_pro_v1/r1")) {
            val codec = LightCodecs.of(id)
            // Only V2 configs carry a prefix.
            val prefix = if (codec.family == CodecFamily.V2) bytes(0x30, 0x80, 0x00) else null
            // The test expects nextConfig to give a non-zero seed and a txCount of 0.
            val config = codec.nextConfig(BleAdvConfig(0x015022, 3, 124, prefix = prefix))
            val cmd = setCctCmd(codec.family, 0.5f, 0.25f)
            val back = codec.decode(codec.encode(cmd, config))
            // The codec id is the assertion message, naming the family that failed.
            assertEquals(id, DecodedAdv(cmd, config), back)
            assertTrue(id, config.seed != 0 && config.txCount == 0)
        }
    }
}
