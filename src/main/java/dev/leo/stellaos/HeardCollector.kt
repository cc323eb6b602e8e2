package dev.leo.stellaos

import android.util.Log

import androidx.compose.runtime.MutableState

import dev.leo.stellaos.lights.LightScanner.Heard
import dev.leo.stellaos.lights.toHex

import kotlinx.coroutines.flow.FlowCollector

/**
 * Counts every advertisement, publishes decoded ones, and logs each distinct undecoded candidate.
 */
internal class HeardCollector(
    private val unknown: MutableSet<String>,
    private val seenCount: MutableState<Int>,
    private val heard: MutableState<Heard?>,
    private val log: MutableState<List<String>>,
    private val status: MutableState<String>,
) : FlowCollector<Heard> {
    override suspend fun emit(value: Heard) {
        // Counted before filtering, so the tally includes undecoded and rejected advertisements.
        seenCount.value++
        if (value.decoded) {
            // A decoded advertisement must carry config and cmd; the !! below throws if either is
            // null.
            heard.value = value
            say(
                log,
                status,
                "Heard ${value.codecId} id 0x${hex(value.config!!.id)}" +
                    " cmd 0x${value.cmd!!.cmd.toString(16)}",
            )
        } else if (isCandidate(value)) {
            val hex = value.payload.toHex()
            // Log each unknown candidate payload only once.
            if (unknown.add(hex)) {
                Log.i(
                    "Stella",
                    "candidate type=0x${value.adType.toString(16)} flags=${value.adFlag}" +
                        " ${value.payload.size}B $hex",
                )
            }
        }
        // Progress line every 200 advertisements, at 200, 400 and so on.
        if (seenCount.value % 200 == 0) {
            Log.i("Stella", "… ${seenCount.value} advertisements heard")
        }
    }
}

/** Appends [message] to the log and makes it the status. */
internal fun say(log: MutableState<List<String>>, status: MutableState<String>, message: String) {
    log.value = log.value + message
    status.value = message
}

/**
 * Whether an undecoded structure looks like a lamp frame: an AD type that the codecs emit (0x03 or
 * 0xFF) and a payload as long as their frames.
 */
internal fun isCandidate(heard: Heard): Boolean =
    heard.adType in LAMP_AD_TYPES && heard.payload.size >= MIN_FRAME_BYTES

private val LAMP_AD_TYPES = setOf(0x03, 0xFF)
private const val MIN_FRAME_BYTES = 26
