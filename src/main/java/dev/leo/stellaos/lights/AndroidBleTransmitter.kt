package dev.leo.stellaos.lights

import android.os.ParcelUuid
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
