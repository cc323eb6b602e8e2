package dev.leo.stellaos.lights

/**
 * Commandes des éclairages BLE, construites sur [BleAdvEncCmd], et
 * arithmétique de conversion CCT.
 */

fun turnOnCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.MAIN_ON)

fun turnOffCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.MAIN_OFF)

fun secondOnCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.SECOND_ON)

fun secondOffCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.SECOND_OFF)

/** Mode veilleuse. */
fun nightModeCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.NIGHT_MODE)

/** Entre en mode appairage. */
fun pairCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.PAIR)

/** Efface l'appairage. */
fun unpairCmd(): BleAdvEncCmd = BleAdvEncCmd(LightCmd.UNPAIR)

private fun Float.clamp01(): Float = coerceIn(0f, 1f)

/**
 * Commande CCT : niveaux froid et chaud (0..255) dérivés de la luminosité et de
 * la chaleur (0..1). L'emplacement des octets arg dépend de [family].
 */
fun setCctCmd(family: CodecFamily, brightness: Float, warmth: Float): BleAdvEncCmd {
    val b = brightness.clamp01()
    val w = warmth.clamp01()
    // Each channel reaches 255 at half brightness. b 0.5 and w 0.25 give co 191 and bo 63, while b
    // 1 and w 0 give co 510, clamped to 255.
    val co = ((1f - w) * b * 2f * 255f).toInt().coerceIn(0, 255)
    val bo = (w * b * 2f * 255f).toInt().coerceIn(0, 255)
    // readCct must read the same slots written here: arg1/arg2 with arg0 zero for V2, and
    // arg0/arg1 with param zero for V1.
    return when (family) {
        CodecFamily.V2 -> BleAdvEncCmd(cmd = LightCmd.CCT, arg0 = 0, arg1 = co, arg2 = bo)
        CodecFamily.V1 -> BleAdvEncCmd(cmd = LightCmd.CCT, param = 0, arg0 = co, arg1 = bo)
    }
}

/**
 * Luminosité/chaleur lues depuis une commande CCT. `null` si la commande n'est
 * pas un CCT ; une somme nulle donne luminosité 0 et chaleur 0,5.
 */
fun readCct(family: CodecFamily, cmd: BleAdvEncCmd): CctLevels? {
    if (cmd.cmd != LightCmd.CCT) return null
    val (co, bo) = when (family) {
        CodecFamily.V2 -> cmd.arg1 to cmd.arg2
        CodecFamily.V1 -> cmd.arg0 to cmd.arg1
    }
    val sum = co + bo
    if (sum == 0) return CctLevels(brightness = 0f, warmth = 0.5f)
    // This inverts setCctCmd where nothing was clamped. For example, 191 + 63 = 254 gives
    // brightness about 0.498 and warmth 63/254, about 0.248.
    return CctLevels(brightness = minOf(1f, sum / 510f), warmth = bo.toFloat() / sum)
}
