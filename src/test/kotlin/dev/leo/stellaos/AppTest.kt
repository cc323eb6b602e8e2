/*
 * Drives MainActivity under Robolectric through its view tree: a control is found as a view group
 * whose first child's text is its label, and the main looper is idled on virtual time so launched
 * coroutines and delays run. What was sent is read back from the shadow advertiser's last data,
 * rebuilt into a frame and decoded with the codec under test. Setup enables Bluetooth, grants both
 * radio permissions and stores group id 0x3D5022 at index 2, which sent checks on every frame;
 * stored settings carry over to a new activity in the same test.
 */
package dev.leo.stellaos

import android.app.Activity
import android.app.AlarmManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import dev.leo.stellaos.lights.Advertisement
import dev.leo.stellaos.lights.AndroidBleTransmitter
import dev.leo.stellaos.lights.BleAdvEncCmd
import dev.leo.stellaos.lights.CodecFamily
import dev.leo.stellaos.lights.LightCmd
import dev.leo.stellaos.lights.LightCodecs
import dev.leo.stellaos.lights.LightScanner
import dev.leo.stellaos.lights.V1_ON
import dev.leo.stellaos.lights.V2_ON
import dev.leo.stellaos.lights.hexToBytes
import dev.leo.stellaos.lights.readCct
import dev.leo.stellaos.lights.toHex
import dev.leo.stellaos.lights.toRawAdv
import dev.leo.stellaos.lights.u16le
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun radioOnAndAllowed() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(LightScanner.scanPermission(), AndroidBleTransmitter.advertisePermission())
        LightsPrefs.setGroupId(app, 0x3D5022)
        LightsPrefs.setIndex(app, 2)
    }

    /**
     * Advances the main looper by virtual time, 3 s by default, running whatever it schedules.
     */
    private fun idle(ms: Long = 3_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The short idle lets the screen's launched effects run before the test reads it.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(10) }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * first throws if no group carries the label, so a renamed control fails the test at once.
     */
    private fun Activity.labelled(label: String) = views(window.decorView).filterIsInstance<ViewGroup>()
        .first { (it.getChildAt(0) as? TextView)?.text?.toString() == label }

    private fun Activity.tap(label: String) {
        labelled(label).performClick()
        idle()
    }

    /**
     * Text fields are such groups with the EditText as their second child.
     */
    private fun Activity.type(label: String, text: String) = (labelled(label).getChildAt(1) as EditText).setText(text)

    private fun Activity.says(part: String) = assertTrue(texts().toString(), texts().any { part in it })

    /** The advertisement on the air now, rebuilt from its service UUIDs as a v1/v2 frame. */
    private fun onAir(): Advertisement {
        val data = Shadow.extract<ShadowBluetoothLeAdvertiser>(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        // Each UUID's top 32 bits hold its 16-bit value under the Bluetooth base UUID; u16le turns
        // each value into two little-endian bytes, and the concatenation is the frame's payload.
        val payload = data.serviceUuids.flatMap { u16le((it.uuid.mostSignificantBits ushr 32).toInt()).toList() }
        return Advertisement(0x03, payload.toByteArray(), 0x19)
    }

    /**
     * Decodes the frame on air with the given codec and checks it carries the group id and index
     * stored in setup.
     */
    private fun sent(codecId: String = "lampsmart_pro_v2"): BleAdvEncCmd {
        val frame = LightCodecs.of(codecId).decode(onAir())!!
        assertEquals(0x3D5022, frame.config.id)
        assertEquals(2, frame.config.index)
        return frame.cmd
    }

    private fun level(codecId: String = "lampsmart_pro_v2") = readCct(LightCodecs.of(codecId).family, sent(codecId))!!

    @Test
    fun startShowsTheStoredSettings() {
        LightsPrefs.setRoomName(app, "Den")
        LightsPrefs.setCodecId(app, "lampsmart_pro_v1")
        val screen = start()
        println(screen.texts().joinToString("\n"))
        screen.says("Den")
        screen.says("Codec lampsmart_pro_v1")
        screen.says("Group 0x3D5022 index 2")
    }

    @Test
    fun onAndOffGoOnTheAir() {
        val screen = start()
        screen.tap("On")
        assertEquals(LightCmd.MAIN_ON, sent().cmd)
        screen.says("Last frame: ${toRawAdv(onAir()).toHex()}")
        screen.tap("Off")
        assertEquals(LightCmd.MAIN_OFF, sent().cmd)
        // Two sends from an empty counter leave 2 stored, saved by send.
        assertEquals(2, LightsPrefs.txCount(app))

        // With advertising denied, a new screen must request that permission, and On must report
        // the missing permission instead of sending.
        shadowOf(app).denyPermissions(AndroidBleTransmitter.advertisePermission())
        val refused = start()
        assertTrue(shadowOf(refused).lastRequestedPermission.requestedPermissions.contains(AndroidBleTransmitter.advertisePermission()))
        refused.tap("On")
        refused.says("On failed: missing ${AndroidBleTransmitter.advertisePermission()}")
    }

    @Test
    fun sendOnAfterNextCodecUsesTheNewCodec() {
        val screen = start()
        // From the default codec, Next codec moves to lampsmart_pro_v1.
        screen.tap("Next codec")
        screen.tap("Send ON")
        val next = "lampsmart_pro_v1"
        assertEquals(next, LightsPrefs.codecId(app))
        assertEquals(LightCmd.MAIN_ON, sent(next).cmd)
        screen.says("Codec $next")
    }

    @Test
    fun levelsAreSentAndKeptThroughTheCurrentZone() {
        val screen = start()
        screen.tap("Next codec")
        // The first two SeekBars are brightness then warmth; progress 30 is expected to read back
        // as 0.3.
        val (bright, warm) = views(screen.window.decorView).filterIsInstance<SeekBar>()
        for ((bar, progress) in listOf(bright to 30, warm to 20)) {
            shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            idle()
        }
        assertEquals(0.3f, level("lampsmart_pro_v1").brightness, 0.01f)
        assertEquals(0.2f, level("lampsmart_pro_v1").warmth, 0.01f)

        // A new activity restores the sliders from the saved levels.
        val again = views(start().window.decorView).filterIsInstance<SeekBar>()
        assertEquals(listOf(30, 20), again.map { it.progress })
    }

    @Test
    fun pairAndUnpair() {
        val screen = start()
        screen.says("Pair command not sent yet")
        screen.tap("Pair")
        assertEquals(LightCmd.PAIR, sent().cmd)
        screen.says("Pair command sent")
        assertTrue(LightsPrefs.pairSent(app))
        screen.tap("Unpair")
        assertEquals(LightCmd.UNPAIR, sent().cmd)
    }

    @Test
    fun settingsSurviveIntoANewActivity() {
        val screen = start()
        // Only the substring Attic is checked later, not the spaces.
        screen.type("Room name", "  Attic ")
        screen.tap("New id")
        screen.tap("Next codec")
        val id = LightsPrefs.groupId(app)
        assertNotEquals(0x3D5022, id)

        val again = start()
        again.says("Attic")
        again.says("Codec lampsmart_pro_v1")
        again.says("Group 0x${hex(id)} index 2")

        // A v2 group id that v1 cannot address is said, and nothing crashes.
        LightsPrefs.setGroupId(app, 0x123456)
        val refused = start()
        refused.says("not addressable on lampsmart_pro_v1")
        refused.tap("On")
        refused.says("On failed: zone \"room\": group id 0x123456")
    }

    @Test
    fun anEffectSendsItsLevels() {
        val screen = start()
        screen.tap("On")
        // Clicked without idling so the loop can sample every step: 200 idles of 20 ms cover 4 s
        // of virtual time, each new brightness is recorded once, and frames that are not CCT give
        // null and are skipped. Rounding to steps of 0.05 absorbs encoding error.
        screen.labelled("Blink").performClick()
        val levels = mutableListOf<Float>()
        repeat(200) {
            idle(20)
            val b = readCct(CodecFamily.V2, sent())?.brightness
            if (b != null && b != levels.lastOrNull()) levels += b
        }
        assertEquals(listOf(0.05f, 1f, 0.05f, 1f, 0.05f, 1f, 0.8f), levels.map { Math.round(it * 20) / 20f })
    }

    @Test
    fun listenCountsDecodesAndAdoptsWhatItHears() {
        val screen = start()
        screen.tap("Listen")
        val scan = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).scanCallbacks.single()
        val device = adapter.getRemoteDevice("11:22:33:44:55:66")
        // One byte changed so no codec accepts it; sent twice to check it is counted twice but
        // logged once.
        val bent = hexToBytes(V2_ON).also { it[12] = (it[12] + 1).toByte() }
        for (frame in listOf(hexToBytes(V2_ON), hexToBytes(V1_ON), bent, bent)) {
            scan.onScanResult(1, ScanResult(device, ScanRecord.parseFromBytes(frame), -50, 0L))
        }
        idle(100)
        // All four are counted, decoded or not; the undecodable copies do not replace the last
        // decoded frame, which stays the v1 one.
        screen.says("Heard 4 advertisements")
        screen.says("Heard fanlamp_pro_v2 id 0xD2135C22 cmd 0x10")
        screen.says("Last decoded: fanlamp_pro_v1 id 0x3D5022 index 2 cmd 0x10")
        assertEquals(1, ShadowLog.getLogsForTag("Stella").count { it.msg.startsWith("candidate type=0x3") })

        // A different id first, so adopting the heard one is visible.
        LightsPrefs.setGroupId(app, 0x111111)
        screen.tap("Use heard")
        assertEquals("fanlamp_pro_v1", LightsPrefs.codecId(app))
        assertEquals(0x3D5022, LightsPrefs.groupId(app))
        screen.says("Codec fanlamp_pro_v1")
    }

    @Test
    fun sunriseAlarmFiresTheServiceAndComesBack() {
        val screen = start()
        // A malformed time is refused and shown.
        screen.type("Sunrise time (HH:MM)", "7h")
        screen.tap("Set")
        screen.says("is not HH:MM")
        screen.type("Sunrise time (HH:MM)", "06:30")
        screen.tap("Set")
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The trigger is read back as local time in the default zone.
        val at = Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalDateTime()
        assertEquals(listOf(6, 30), listOf(at.hour, at.minute))
        screen.says("Next sunrise: $at")

        // Advances the virtual clock to the trigger and fires it; the test expects the alarm to
        // start SunriseService.
        idle(alarm.triggerAtMs - ShadowSystem.currentTimeMillis())
        alarms.fireAlarm(alarm)
        idle(10)
        val started = shadowOf(app).nextStartedService
        assertEquals(SunriseService::class.java.name, started.component!!.className)
        Robolectric.buildService(SunriseService::class.java, started).create().startCommand(0, 1)
        // Samples brightness every five virtual minutes; the ramp must never fall and must rise
        // from below 0.2 to above 0.9.
        val levels = (1..4).map { idle(5 * 60_000L); level().brightness }
        assertEquals(levels.sorted(), levels)
        assertTrue(levels.toString(), levels.first() < 0.2f && levels.last() > 0.9f)
        val tomorrow = alarms.peekNextScheduledAlarm()!!
        // The service rearmed the alarm for the same time one day later.
        assertEquals(at.plusDays(1), Instant.ofEpochMilli(tomorrow.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalDateTime())

        // Cancels tomorrow's alarm, then expects the boot broadcast to arm it again at the same
        // time.
        @Suppress("DEPRECATION") app.getSystemService(AlarmManager::class.java)!!.cancel(tomorrow.operation!!)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(10)
        assertEquals(tomorrow.triggerAtMs, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }
}
