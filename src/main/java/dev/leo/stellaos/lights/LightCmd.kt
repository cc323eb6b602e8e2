package dev.leo.stellaos.lights

/** Codes de commande des éclairages. */
object LightCmd {
    const val MAIN_ON = 0x10     // 16
    const val MAIN_OFF = 0x11    // 17
    const val SECOND_ON = 0x12   // 18
    const val SECOND_OFF = 0x13  // 19
    const val NIGHT_MODE = 0x23  // 35
    /**
     * V1 carries cold and warm in arg0 and arg1 instead, as setCctCmd shows.
     */
    const val CCT = 0x21         // 33 — en V2 : arg1 = froid, arg2 = chaud
    const val PAIR = 0x28        // 40
    const val UNPAIR = 0x45      // 69
}
