package dev.leo.stellaos.lights

/** A successfully decoded advertisement. */
data class DecodedAdv(val cmd: BleAdvEncCmd, val config: BleAdvConfig)
