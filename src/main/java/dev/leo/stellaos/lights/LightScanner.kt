package dev.leo.stellaos.lights

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Passively listens for Bluetooth LE advertisements and runs each one through
 * [decodeAll].
 */
class LightScanner(private val context: Context) {

    data class Heard(
        /** Id of the codec that decoded this structure, or null when none did. */
        val codecId: String?,
        val cmd: BleAdvEncCmd?,
        val config: BleAdvConfig?,
        /** AD type and payload of the structure this was heard in. */
        val adType: Int,
        val payload: ByteArray,
        val adFlag: Int?,
    ) {
        val decoded get() = codecId != null
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, scanPermission()) == PackageManager.PERMISSION_GRANTED

    /**
     * True when Bluetooth is on and an LE scanner is available.
     */
    fun isRadioReady(): Boolean {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)
            ?.adapter
        return adapter != null && adapter.isEnabled && adapter.bluetoothLeScanner != null
    }

    /**
     * Emits a [Heard] for every decoded or otherwise interesting AD structure
     * seen while the flow is collected.
     */
    fun listen(): Flow<Heard> = callbackFlow {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            close(IllegalStateException("no BLE scanner — is Bluetooth on?"))
            return@callbackFlow
        }

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val raw = result.scanRecord?.bytes ?: return
                // trySend never blocks the scan callback. Results are dropped once the flow is
                // closed or its buffer is full.
                for (h in decodeAll(raw)) trySend(h)
            }
            // Batched results go through the same path with callbackType 0.
            override fun onBatchScanResults(results: List<ScanResult>) = results.forEach { onScanResult(0, it) }
            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("scan failed with code $errorCode"))
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0L)
            .build()

        try {
            // No filter: every advertisement is reported.
            scanner.startScan(null, settings, callback)
        } catch (e: SecurityException) {
            close(IllegalStateException("scan permission denied"))
            return@callbackFlow
        }

        // Exceptions from stopScan are discarded so that closing the flow itself never throws.
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }

    companion object {
        /**
         * Before Android 12, LE scanning is gated by BLUETOOTH_ADMIN.
         */
        fun scanPermission(): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
            else Manifest.permission.BLUETOOTH_ADMIN

        /** AD types reported even when no codec decodes them. */
        private val INTERESTING_TYPES = setOf(0x03, 0x02, 0x16, 0xFF)

        /**
         * Walks the AD structures in [raw] and decodes each payload against
         * every registered codec.
         *
         * The flags AD (type 0x01) is not reported itself; its value is passed
         * to the codecs along with the structures that follow it.
         */
        fun decodeAll(raw: ByteArray): List<Heard> {
            val out = mutableListOf<Heard>()
            var adFlag: Int? = null
            var i = 0

            while (i < raw.size) {
                val length = raw.u8(i)
                // Stops at a zero length, a structure past the end, or a missing type byte. A
                // structure short by exactly one byte still passes; with 5 bytes and length 5 at
                // 0, the payload is clipped to bytes 2..4.
                if (length == 0 || i + length >= raw.size + 1 || i + 1 >= raw.size) break
                val adType = raw.u8(i + 1)
                // The length byte counts the type byte, so length 3 at i=0 gives type at 1,
                // payload bytes 2..3, and the next structure at 4.
                val payload = raw.copyOfRange(i + 2, minOf(i + 1 + length, raw.size))

                // A flags value applies only to structures after it, and a later flags AD replaces
                // it.
                if (adType == 0x01 && payload.isNotEmpty()) {
                    adFlag = payload.u8(0)
                } else if (payload.isNotEmpty()) {
                    val adv = Advertisement(adType, payload, adFlag)
                    var claimed = false
                    for (id in LightCodecs.ids) {
                        // A codec that throws or returns null is skipped. Several codecs may claim
                        // one structure, giving one Heard each.
                        val decoded = runCatching { LightCodecs.of(id).decode(adv) }.getOrNull() ?: continue
                        out += Heard(id, decoded.cmd, decoded.config, adType, payload, adFlag)
                        claimed = true
                    }
                    // Raw structures are reported only when no codec claimed them.
                    if (!claimed && adType in INTERESTING_TYPES) {
                        out += Heard(null, null, null, adType, payload, adFlag)
                    }
                }
                i += 1 + length
            }
            return out
        }
    }
}
