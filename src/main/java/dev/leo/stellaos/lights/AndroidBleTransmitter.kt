package dev.leo.stellaos.lights

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

/** Builds the 128-bit Bluetooth base UUID for a 16-bit short UUID. */
fun shortUuid(value: Int): ParcelUuid =
    ParcelUuid.fromString(
        "0000${(value and 0xFFFF).toString(16).padStart(4, '0').uppercase(Locale.ROOT)}" +
            "-0000-1000-8000-00805F9B34FB",
    )

/** Splits the bytes into little-endian 16-bit service UUIDs. */
fun ByteArray.asServiceUuids(): List<ParcelUuid> = indices.step(2).map { index ->
    shortUuid(u16leAt(index))
}
@JvmName("asServiceUuidsOf") fun asServiceUuids(payload: ByteArray): List<ParcelUuid> = payload.asServiceUuids()

/**
 * Emits a BLE advertisement through the Android bluetooth stack.
 */
class AndroidBleTransmitter(private val context: Context) : LightTransmitter {

    override val name: String = "android-ble"

    /** Whether the advertisement is connectable. */
    private val CONNECTABLE = true

    /** Advertising timeout in milliseconds; each burst is normally stopped sooner. */
    private val TIMEOUT_MS = 3_000

    class AdvertiseFailure(val errorCode: Int, message: String) : Exception(message)

    /** One sender at a time: sends are serialised, not concurrent. */
    private val lock = Mutex()

    /** When the last send finished emitting, for the back-to-back cooldown. */
    private var lastSentAt: Long = 0

    override suspend fun isAvailable(): Boolean {
        if (!hasPermission()) return false
        val adapter = bluetoothAdapter() ?: return false
        if (!adapter.isEnabled) return false
        // Null on radios without LE peripheral support.
        return adapter.bluetoothLeAdvertiser != null
    }

    override suspend fun send(adv: Advertisement, timing: TxTiming) {
        // Every precondition gets checked and named.
        if (!hasPermission()) {
            // Code -1 is not one of the stack's ADVERTISE_FAILED_* codes; it marks a precondition
            // checked locally.
            throw AdvertiseFailure(-1, "missing ${advertisePermission()} — ask for it before sending")
        }
        val adapter = bluetoothAdapter() ?: throw AdvertiseFailure(-1, "no bluetooth adapter on this device")
        if (!adapter.isEnabled) throw AdvertiseFailure(-1, "bluetooth is turned off")
        val advertiser = adapter.bluetoothLeAdvertiser
            ?: throw AdvertiseFailure(-1, "this radio cannot advertise (peripheral mode unsupported)")

        // Low-latency mode and high TX power.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(CONNECTABLE)
            .setTimeout(TIMEOUT_MS)
            .build()

        val data = buildAdvertiseData(adv)

        // Serialise sends, and give the stack a breath between back-to-back ones.
        lock.withLock {
            // Example: if the last send ended 50 ms ago, this waits 130 ms. lastSentAt starts at
            // 0, so the first send never waits.
            val since = System.currentTimeMillis() - lastSentAt
            if (since < COOLDOWN_MS) delay(COOLDOWN_MS - since)

            repeat(timing.repeat) { i ->
                val callback = startAdvertising(advertiser, settings, data)
                // Stopping in finally also runs when the coroutine is cancelled during the burst
                // delay.
                try {
                    delay(timing.durationMs)
                } finally {
                    // A failed stop is ignored rather than failing the whole send.
                    runCatching { advertiser.stopAdvertising(callback) }
                }
                // The interval applies only between bursts, never after the last one. A repeat
                // count of zero or less emits nothing.
                if (i + 1 < timing.repeat && timing.intervalMs > 0L) delay(timing.intervalMs)
            }
            // Set only after every burst succeeded; if a start fails, the exception leaves the
            // last cooldown mark unchanged.
            lastSentAt = System.currentTimeMillis()
        }
    }

    private suspend fun startAdvertising(
        advertiser: BluetoothLeAdvertiser,
        settings: AdvertiseSettings,
        data: AdvertiseData,
    ): AdvertiseCallback = suspendCancellableCoroutine { cont ->
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                // The callback can arrive after cancellation or after the SecurityException path
                // has already resumed; a second resume would throw IllegalStateException.
                if (cont.isActive) cont.resume(this)
            }

            override fun onStartFailure(errorCode: Int) {
                if (cont.isActive) {
                    cont.resumeWithException(AdvertiseFailure(errorCode, describe(errorCode)))
                }
            }
        }
        // Registered before starting, so a send cancelled while waiting for the start callback
        // still stops the advertisement rather than leaving the radio emitting.
        cont.invokeOnCancellation { runCatching { advertiser.stopAdvertising(cb) } }
        try {
            // startAdvertising needs BLUETOOTH_ADVERTISE on 12+; a missing one
            // throws SecurityException rather than calling onStartFailure.
            advertiser.startAdvertising(settings, data, cb)
        } catch (e: SecurityException) {
            // The permission failure arrives as a thrown exception rather than a callback, so it
            // is converted here and callers handle one failure type.
            if (cont.isActive) cont.resumeWithException(AdvertiseFailure(-1, "advertise permission denied"))
        }
    }

    /**
     * Build the advertisement by adding the raw fields the protocol already
     * decided; the stack adds the length and AD type bytes itself.
     */
    private fun buildAdvertiseData(adv: Advertisement): AdvertiseData {
        // Leaving out the device name and TX power keeps the stack from spending bytes of the
        // 31-byte packet on them.
        val builder = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)

        when (adv.adType) {
            // Service-UUID list AD: the payload is 16-bit UUIDs, little-endian.
            0x03 -> {
                // A trailing odd byte could not form a whole 16-bit UUID.
                require(adv.payload.size % 2 == 0) {
                    "an AD 0x03 payload must be an even number of bytes, got ${adv.payload.size}"
                }
                for (uuid in asServiceUuids(adv.payload)) {
                    builder.addServiceUuid(uuid)
                }
            }
            // Service Data 16-bit UUID AD: the payload is a 2-byte UUID then data.
            0x16 -> {
                require(adv.payload.size >= 2) { "an AD 0x16 payload needs at least 2 bytes" }
                // Bytes 0–1 name the UUID and only the rest is service data, so a 2-byte payload
                // sends empty data.
                val uuid = shortUuid(u16leAt(adv.payload, 0))
                builder.addServiceData(uuid, adv.payload.copyOfRange(2, adv.payload.size))
            }
            // Manufacturer-specific-data AD: the payload is the company ID (first
            // 2 bytes, little-endian) then data.
            0xFF -> {
                // Example: a payload of 0x34 0x12 0xAB gives company ID 0x1234 with data [0xAB].
                require(adv.payload.size >= 2) { "an AD 0xFF payload needs at least 2 bytes" }
                builder.addManufacturerData(
                    u16leAt(adv.payload, 0),
                    adv.payload.copyOfRange(2, adv.payload.size),
                )
            }
            else -> require(false) {
                "Android cannot emit AD type 0x${adv.adType.toString(16)}"
            }
        }

        return builder.build()
    }

    /**
     * The cast is nullable so that a device without the bluetooth service yields null instead of
     * throwing.
     */
    private fun bluetoothAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, advertisePermission()) ==
            PackageManager.PERMISSION_GRANTED

    /** True when the radio is actually up, not merely when the permission is granted. */
    fun isRadioReady(): Boolean {
        // Unlike isAvailable, this does not check the permission.
        val a = bluetoothAdapter() ?: return false
        return a.isEnabled && a.bluetoothLeAdvertiser != null
    }

    companion object {
        // Minimum spacing between the end of one send and the start of the next.
        private const val COOLDOWN_MS = RADIO_QUIET_GAP_MS

        // Names what an AdvertiseCallback ADVERTISE_FAILED_* code means, so a failure can say what
        // went wrong rather than printing a bare integer.
        fun describe(errorCode: Int): String = when (errorCode) {
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE ->
                "payload too large — Android added a field of its own and the 31-byte packet no longer fits"
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "the radio has no free advertising set"
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "already advertising"
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "internal bluetooth stack error"
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "this device cannot advertise"
            else -> "advertising failed with code $errorCode"
        }

        /**
         * From API 31, BLUETOOTH_ADVERTISE is the permission checked; below that, BLUETOOTH is.
         */
        fun advertisePermission(): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                android.Manifest.permission.BLUETOOTH_ADVERTISE
            else
                android.Manifest.permission.BLUETOOTH
    }
}
