package dev.leo.stellaos.lights

/** A generic BLE advertisement record: an AD type + its payload, optionally preceded by a Flags value. */
class Advertisement(val adType: Int, val payload: ByteArray, val adFlag: Int?)
