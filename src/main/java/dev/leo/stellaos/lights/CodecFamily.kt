package dev.leo.stellaos.lights

/** The framing families of the fan-lamp codecs. */
enum class CodecFamily { V1, V2 }
