/*
 * Maps each codec id to a builder lambda that constructs a configured FanLampCodec; of() looks up
 * and invokes the builder, so every call returns a new instance, and an unknown id throws
 * IllegalArgumentException. ids exposes the map keys, and pairingCandidates lists ids in the order
 * pairing tries them, so each entry there must be a key of builders or of() throws.
 */
package dev.leo.stellaos.lights

/**
 * Catalogue des codecs Fan Lamp supportés, indexés par identifiant.
 */
object LightCodecs {

    /**
     * Builders are lambdas, not shared instances, so state set on one codec never leaks to
     * another; each chain must end in a FanLampCodec.
     */
    private val builders: Map<String, () -> FanLampCodec> = mapOf(
        "lampsmart_pro_v1" to {
            FanLampV1("lampsmart_pro_v1", 0x81, true).setHeader(0x77, 0xF8).setBle(0x19, 0x03)
        },
        "lampsmart_pro_vi1" to {
            FanLampV1aa("lampsmart_pro_vi1", 0x81, true, false).setHeader(0xF9, 0x08).setBle(0x19, 0x03)
        },
        // Famille V2 : préfixe d'advertisement + deviceType.
        "lampsmart_pro_v2" to {
            // V2 entries take only deviceType and a three-byte default prefix: FanLampV2 sets its
            // own header in init, and uses this prefix when config.prefix is null.
            FanLampV2("lampsmart_pro_v2", 0x0100, bytes(0x30, 0x80, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3" to {
            FanLampV2("lampsmart_pro_v3", 0x0100, bytes(0x30, 0x80, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s1" to {
            // The s-variants differ only in the prefix's second byte, 0x80 to 0x83; the _1 entries
            // also change its first byte from 0x30 to 0x20.
            FanLampV2("lampsmart_pro_v3/s1", 0x0100, bytes(0x30, 0x81, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s2" to {
            FanLampV2("lampsmart_pro_v3/s2", 0x0100, bytes(0x30, 0x82, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s3" to {
            FanLampV2("lampsmart_pro_v3/s3", 0x0100, bytes(0x30, 0x83, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s0_1" to {
            FanLampV2("lampsmart_pro_v3/s0_1", 0x0100, bytes(0x20, 0x80, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s1_1" to {
            FanLampV2("lampsmart_pro_v3/s1_1", 0x0100, bytes(0x20, 0x81, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s2_1" to {
            FanLampV2("lampsmart_pro_v3/s2_1", 0x0100, bytes(0x20, 0x82, 0x00)).setBle(0x19, 0x03)
        },
        "lampsmart_pro_v3/s3_1" to {
            FanLampV2("lampsmart_pro_v3/s3_1", 0x0100, bytes(0x20, 0x83, 0x00)).setBle(0x19, 0x03)
        },
        "fanlamp_pro_v1" to {
            FanLampV1("fanlamp_pro_v1", 0x83, false).setHeader(0x77, 0xF8).setBle(0x19, 0x03)
        },
        "fanlamp_pro_v2" to {
            // deviceType 0x0400 differs from the 0x0100 used above, so convertToEnc in each codec
            // rejects the other's frames.
            FanLampV2("fanlamp_pro_v2", 0x0400, bytes(0x20, 0x80, 0x00)).setBle(0x19, 0x03)
        },
        // Variante V1 à CRC2 forcé et en-tête sur 5 octets.
        "lampsmart_pro_v1/r1" to {
            // The only entry with a fourth constructor argument, a forced CRC2, a five-byte header
            // and a null first BLE argument.
            FanLampV1("lampsmart_pro_v1/r1", 0x00, false, true)
                .setForcedCrc2(0x9372)
                .setHeader(0x62, 0x55, 0x18, 0x87, 0x52)
                .setBle(null, 0xFF)
        },
    )

    /** Identifiants de codec connus. */
    val ids: Set<String> get() = builders.keys

    /** Fabrique un codec neuf pour [id] ; lève une IllegalArgumentException si l'id est inconnu. */
    fun of(id: String): FanLampCodec = requireNotNull(builders[id]) { "unknown codec: $id" }()

    /** Variantes essayées à l'appairage, dans l'ordre. */
    val pairingCandidates: List<String> = listOf(
        "lampsmart_pro_v3", "lampsmart_pro_v3/s1", "lampsmart_pro_v3/s2", "lampsmart_pro_v3/s3",
        "lampsmart_pro_v3/s0_1", "lampsmart_pro_v3/s1_1", "lampsmart_pro_v3/s2_1", "lampsmart_pro_v3/s3_1",
        "lampsmart_pro_v2", "lampsmart_pro_v1", "lampsmart_pro_vi1",
    )
}
