package dev.leo.stellaos.lights

/**
 * Generic description of one rolling-ID advertisement entry.
 *
 * [index]/[txCount] describe the advertisement's position and transmit count,
 * [seed]/[withSign] the whitening parameters, and [prefix] the optional leading bytes of the packet.
 */
data class BleAdvConfig(
    val id: Int,
    val index: Int = 0,
    val txCount: Int = 0,
    val seed: Int = 0,
    val withSign: Boolean = true,
    val prefix: ByteArray? = null,
) {
    // Override the data-class equality so two configs are equal iff every field is, regardless
    // of array identity — Kotlin's synthesized array equality is reference-based by default.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleAdvConfig) return false
        return id == other.id &&
            index == other.index &&
            txCount == other.txCount &&
            seed == other.seed &&
            withSign == other.withSign &&
            prefix?.toList() == other.prefix?.toList()
    }
    /**
     * The hash must agree with equals, so prefix counts by content and equal bytes in separate
     * arrays hash alike. A null prefix hashes to 0 and is never equal to an empty one.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + index
        result = 31 * result + txCount
        result = 31 * result + seed
        result = 31 * result + withSign.hashCode()
        result = 31 * result + (prefix?.toList()?.hashCode() ?: 0)
        return result
    }
}
