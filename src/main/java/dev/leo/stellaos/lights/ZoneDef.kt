package dev.leo.stellaos.lights

/** A configured lighting zone. */
data class ZoneDef(val key: String, val name: String, val codecId: String, val config: BleAdvConfig)
