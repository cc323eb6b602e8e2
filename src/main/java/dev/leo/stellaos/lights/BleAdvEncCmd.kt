package dev.leo.stellaos.lights

/** Cmd + payload to be encrypted into the rolling-ID advertisement. */
data class BleAdvEncCmd(
    val cmd: Int,
    val param: Int = 0,
    val arg0: Int = 0,
    val arg1: Int = 0,
    val arg2: Int = 0,
)
