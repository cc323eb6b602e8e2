/*
 * Checks the Android transmitter and scanner against Robolectric's Bluetooth shadows: what send
 * hands the advertiser, how a missing permission is refused, and how listen turns a scan callback
 * into flow items and stops the scan when collection ends. onMain runs suspend code on the main
 * dispatcher, as the app does.
 */
package dev.leo.stellaos.lights

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Runs [block] on the main dispatcher, as the app does, idling the main looper until it ends. */
internal fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    // Starts the block on the main dispatcher, then idles the main looper in 10 ms steps of
    // virtual time until it completes; await inside runBlocking returns its value or rethrows its
    // exception, which assertThrows relies on.
    val result = CoroutineScope(Dispatchers.Main).async(block = block)
    while (!result.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    return runBlocking { result.await() }
}

@RunWith(RobolectricTestRunner::class)
class AndroidRadioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun radioOn() {
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun sendPutsTheFrameOnTheAdvertiser() = onMain {
        val tx = AndroidBleTransmitter(app)
        val v2 = LightCodecs.of("lampsmart_pro_v2").encode(turnOnCmd(), BleAdvConfig(0x3D5022, 2, 1, 7))
        val denied = assertThrows(AndroidBleTransmitter.AdvertiseFailure::class.java) {
            // assertThrows takes a plain function, so the suspending send is run through a nested
            // onMain.
            onMain { tx.send(v2, TxTiming(5L, 0L, 1)) }
        }
        assertTrue(denied.message!!, denied.message!!.contains(AndroidBleTransmitter.advertisePermission()))

        shadowOf(app).grantPermissions(AndroidBleTransmitter.advertisePermission())
        tx.send(v2, TxTiming(5L, 0L, 1))
        val advertiser = Shadow.extract<ShadowBluetoothLeAdvertiser>(adapter.bluetoothLeAdvertiser)
        // A v2 payload goes out as a list of service UUIDs.
        assertEquals(v2.payload.asServiceUuids(), advertiser.lastAdvertisingData.serviceUuids)

        // AD 0xFF: the first two bytes are the company id, little-endian.
        tx.send(Advertisement(0xFF, bytes(0x34, 0x12, 0xAB), null), TxTiming(5L, 0L, 2))
        val data = advertiser.lastAdvertisingData.manufacturerSpecificData
        assertEquals(0x1234, data.keyAt(0))
        assertEquals(listOf(0xAB.toByte()), data.valueAt(0).toList())
        // Every burst is stopped once sent.
        assertEquals(0, advertiser.advertisementRequestCount)
    }

    @Test
    fun listenEmitsWhatTheScanCallbackHears() {
        // first() ends collection after one item, which the last assertion expects to unregister
        // the scan callback.
        val heard = CoroutineScope(Dispatchers.Main).async { LightScanner(app).listen().first() }
        // Lets the scan start so its callback exists before a result is fed in.
        shadowOf(Looper.getMainLooper()).idle()
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        val record = ScanRecord.parseFromBytes(hexToBytes(V1_ON))
        val device: BluetoothDevice = adapter.getRemoteDevice("11:22:33:44:55:66")
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(device, record, -50, 0L))
        val first = onMain { heard.await() }
        assertEquals("fanlamp_pro_v1", first.codecId)
        assertEquals(0x3D5022, first.config!!.id)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
