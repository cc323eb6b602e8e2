package dev.leo.stellaos.lights

/**
 * AES-128 block cipher (FIPS-197, encryption direction only).
 */

/** Rotate an 8-bit value left by [shift] bits. */
private fun rotl8(x: Int, shift: Int): Int = ((x shl shift) or (x shr (8 - shift))) and 0xFF

/** Multiply by x (i.e. {02} in GF(2^8) with the AES reduction polynomial {11b}). */
private fun xtime(x: Int): Int = (((x shl 1) xor (if (x and 0x80 != 0) 0x1B else 0)) and 0xFF)

/**
 * The AES S-Box, computed from its definition instead of hardcoded: take each byte's
 * multiplicative inverse in GF(2^8) (the field with reduction polynomial x^8+x^4+x^3+x+1),
 * then apply an affine transformation to it, with the affine constant {63}.
 */
private val SBOX: IntArray = run {
    // Indexed by input byte. Entry 0 is filled after the loop because the loop never reaches it.
    val box = IntArray(256)
    var p = 1
    var q = 1
    do {
        // Multiply p by 3 (i.e. {03}) in GF(2^8).
        p = p xor xtime(p)

        // Divide q by 3 (multiply by the inverse of {03}). Loop terminates once p wraps around to 1.
        q = q xor (q shl 1) and 0xFF
        q = q xor (q shl 2) and 0xFF
        q = q xor (q shl 4) and 0xFF
        if (q and 0x80 != 0) q = q xor 0x09

        // Affine step: q xor its left rotations by 1 to 4 bits. Example: p = 1 has q = 1, giving
        // 0x1F, then xor 0x63 gives 0x7C.
        var s = q xor rotl8(q, 1) xor rotl8(q, 2) xor rotl8(q, 3) xor rotl8(q, 4)
        s = s xor 0x63

        box[p] = s and 0xFF
    } while (p != 1)
    // Zero has no inverse and {03} steps through all 255 nonzero bytes, so only entry 0 is left,
    // and it gets the affine constant alone.
    box[0] = 0x63
    box
}

/** AES key expansion: 16-byte key -> 176-byte round key schedule (11 round keys). */
private fun expandKey(key: ByteArray): IntArray {
    // 4 words from the key plus 4 per round for 10 rounds gives 44 words, kept one byte per entry
    // as 176 ints.
    val totalWords = 4 + 4 * 10
    val schedule = IntArray(totalWords * 4)
    for (i in 0 until 16) schedule[i] = key.u8(i)

    var rconCur = 0x01
    for (i in 4 until totalWords) {
        var prev0 = schedule[(i - 1) * 4 + 0]
        var prev1 = schedule[(i - 1) * 4 + 1]
        var prev2 = schedule[(i - 1) * 4 + 2]
        var prev3 = schedule[(i - 1) * 4 + 3]

        if (i % 4 == 0) {
            // RotWord: rotate the previous word left by one byte.
            val first = prev0
            prev0 = prev1
            prev1 = prev2
            prev2 = prev3
            prev3 = first

            // SubWord + XOR the running round constant into byte 0.
            prev0 = SBOX[prev0] xor rconCur
            prev1 = SBOX[prev1]
            prev2 = SBOX[prev2]
            prev3 = SBOX[prev3]

            // Round constants double each time: 01, 02, 04 up to 80, then 1B and 36 after
            // reduction. Ten are used.
            rconCur = xtime(rconCur)
        }

        schedule[i * 4 + 0] = schedule[(i - 4) * 4 + 0] xor prev0
        schedule[i * 4 + 1] = schedule[(i - 4) * 4 + 1] xor prev1
        schedule[i * 4 + 2] = schedule[(i - 4) * 4 + 2] xor prev2
        schedule[i * 4 + 3] = schedule[(i - 4) * 4 + 3] xor prev3
    }
    return schedule
}

/**
 * AES-128 encrypt a single 16-byte block.
 */
fun aes128EncryptBlock(key: ByteArray, input: ByteArray): ByteArray {
    require(key.size == 16) { "AES-128 needs a 16-byte key, got ${key.size}" }
    require(input.size == 16) { "AES block must be 16 bytes, got ${input.size}" }
    val schedule = expandKey(key)

    // State is column-major: index c*4 + r holds row r of column c, the same order as the input
    // bytes.
    val state = IntArray(16) { input.u8(it) }

    // AddRoundKey (round 0).
    for (i in 0 until 16) state[i] = state[i] xor schedule[i]

    for (round in 1..10) {
        // SubBytes.
        for (i in 0 until 16) state[i] = SBOX[state[i]]

        // ShiftRows: row r (bytes at indexes r, r+4, r+8, r+12) rotated left by r positions.
        for (r in 1 until 4) {
            // The row is copied first because the writes below overwrite bytes that are still to
            // be read.
            val row = intArrayOf(state[r], state[r + 4], state[r + 8], state[r + 12])
            for (c in 0 until 4) state[c * 4 + r] = row[(c + r) % 4]
        }

        // MixColumns (skipped on the last round).
        if (round != 10) {
            for (c in 0 until 4) {
                val a0 = state[c * 4 + 0]
                val a1 = state[c * 4 + 1]
                val a2 = state[c * 4 + 2]
                val a3 = state[c * 4 + 3]
                // t is the xor of the whole column, which lets 2·a0 xor 3·a1 xor a2 xor a3 reduce
                // to a0 xor t xor xtime(a0 xor a1).
                val t = a0 xor a1 xor a2 xor a3
                state[c * 4 + 0] = a0 xor t xor xtime(a0 xor a1)
                state[c * 4 + 1] = a1 xor t xor xtime(a1 xor a2)
                state[c * 4 + 2] = a2 xor t xor xtime(a2 xor a3)
                state[c * 4 + 3] = a3 xor t xor xtime(a3 xor a0)
            }
        }

        // AddRoundKey.
        for (i in 0 until 16) state[i] = state[i] xor schedule[round * 16 + i]
    }

    return ByteArray(16) { state[it].toByte() }
}
