package dev.leo.stellaos.lights

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LightZoneTest {
    private val codecId = "lampsmart_pro_v2"
    private val tx = RecordingTransmitter()
    private val zone = LightZone(ZoneDef("den", "Den", codecId, BleAdvConfig(0x3D5022, 2)))

    private fun lastSent(): DecodedAdv = LightCodecs.of(codecId).decode(tx.sent.last().adv)!!

    @Test
    fun drivesAZone() = runBlocking {
        zone.turnOn(tx, 10L)
        assertEquals(LightCmd.MAIN_ON, lastSent().cmd.cmd)
        assertEquals(0x3D5022, lastSent().config.id)
        assertEquals(2, lastSent().config.index)
        assertTrue(zone.state.isOn)
        assertEquals(10L, zone.state.lastSentMs)

        zone.turnOff(tx, 20L)
        assertEquals(LightCmd.MAIN_OFF, lastSent().cmd.cmd)
        assertFalse(zone.state.isOn)

        zone.setLight(tx, 0.5f, 0.25f, 30L)
        val levels = readCct(zone.family, lastSent().cmd)!!
        assertEquals(0.5f, levels.brightness, 0.01f)
        assertEquals(0.25f, levels.warmth, 0.01f)
        assertTrue(zone.state.isOn)

        zone.pair(tx, 40L)
        assertEquals(LightCmd.PAIR, lastSent().cmd.cmd)
        zone.unpair(tx, 50L)
        assertEquals(LightCmd.UNPAIR, lastSent().cmd.cmd)
        assertEquals(5, tx.sent.size)
        assertEquals(5, zone.currentConfig.txCount)
        assertEquals(50L, zone.state.lastSentMs)
    }

    @Test
    fun v1RefusesAnIdWithTheSubIndexBitsSet() {
        val error = runCatching {
            LightZone(ZoneDef("den", "Den", "lampsmart_pro_v1", BleAdvConfig(0x123456)))
        }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertTrue(error!!.message!!, error.message!!.contains("not addressable on lampsmart_pro_v1"))
        assertTrue(error.message!!.contains("try 0x123056"))
    }

    /** Runs [effect] on a fake clock; returns the levels stepped through and the time it took. */
    private fun run(effect: LightEffect): Pair<List<Float>, Long> = runBlocking {
        var clock = 0L
        val levels = mutableListOf<Float>()
        zone.runEffect(tx, effect, 0.5f, { clock }, { clock += it }, { levels += it })
        levels to clock
    }

    @Test
    fun effectsSendTheirLevelsAndEnd() {
        val (rise, riseTime) = run(Sunrise(durationMs = 4_000L, steps = 4))
        assertEquals(LightCmd.MAIN_ON, LightCodecs.of(codecId).decode(tx.sent.first().adv)!!.cmd.cmd)
        assertEquals(5, rise.size)
        assertEquals(0f, rise.first())
        assertEquals(1f, rise.last(), 0.001f)
        assertEquals(rise.sorted(), rise)
        assertEquals(5_000L, riseTime)
        // One level per frame, each at the effect's own burst.
        assertEquals(1 + 5, tx.sent.size)
        assertEquals(TxTiming(220L, 0L, 1), tx.sent.last().timing)
        assertEquals(1f, readCct(zone.family, lastSent().cmd)!!.brightness, 0.01f)

        val (down, _) = run(WindDown(from = 1f, durationMs = 3_000L, steps = 3))
        assertEquals(listOf(1f, 0f), listOf(down.first(), down.last()))
        assertEquals(down.sortedDescending(), down)

        val (blink, blinkTime) = run(Blink(times = 2))
        assertEquals(listOf(0.05f, 1f, 0.05f, 1f, 0.8f), blink)
        assertEquals(5 * 300L, blinkTime)
    }
}
