/*
 * Draws the lights screen and wires each control to a send, a setting or a scan. Settings are read
 * once from LightsPrefs into state, and a change to codec, group id, index or room name causes the
 * zone to be rebuilt from the stored settings. Every action runs through act, which launches it on
 * the composition's coroutine scope and reports a refused send or bad setting to the status line
 * and the log; sends also pass through send, which saves the zone's rolling counter afterwards.
 * Listen feeds scanner results into the heard counters, and Use heard copies the last decoded
 * frame into the settings.
 */
package dev.leo.stellaos

import android.app.Activity
import android.content.pm.PackageManager

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import dev.leo.stellaos.lights.AndroidBleTransmitter
import dev.leo.stellaos.lights.Blink
import dev.leo.stellaos.lights.LightCodecs
import dev.leo.stellaos.lights.LightScanner
import dev.leo.stellaos.lights.LightScanner.Heard
import dev.leo.stellaos.lights.LightZone
import dev.leo.stellaos.lights.Sunrise
import dev.leo.stellaos.lights.WindDown
import dev.leo.stellaos.lights.runEffect

import java.time.LocalDateTime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The screen: the zone's settings and controls, what was sent, and what was heard. */
@Composable
fun app() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Read from LightsPrefs only on first composition; each later change writes the preference
    // too, so a new screen shows it again.
    val codecId = remember { mutableStateOf(LightsPrefs.codecId(context)) }
    val groupId = remember { mutableStateOf(LightsPrefs.groupId(context)) }
    val groupIndex = remember { mutableStateOf(LightsPrefs.index(context)) }
    val room = remember { mutableStateOf(LightsPrefs.roomName(context)) }
    val brightness = remember { mutableStateOf(LightsPrefs.brightness(context)) }
    val warmth = remember { mutableStateOf(LightsPrefs.warmth(context)) }
    val pairSent = remember { mutableStateOf(LightsPrefs.pairSent(context)) }
    val lastBytes = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("Ready") }
    val log = remember { mutableStateOf(listOf<String>()) }
    val seenCount = remember { mutableStateOf(0) }
    val heard = remember { mutableStateOf<Heard?>(null) }
    val unknown = remember { mutableSetOf<String>() }
    val sunriseText = remember { mutableStateOf("07:00") }
    val nextSunrise = remember { mutableStateOf<LocalDateTime?>(null) }
    // Holds the scan's job so Listen can tell whether a scan is still running and not start a
    // second one.
    val listening = remember { mutableStateOf<Job?>(null) }

    val radio = remember { AndroidBleTransmitter(context) }
    val tap = remember { TapTransmitter(radio, lastBytes) }
    // Rebuilt from the stored settings whenever one of them changes; a group id that the codec
    // cannot address leaves the failure, said when a control uses the zone.
    val zone = remember(codecId.value, groupId.value, groupIndex.value, room.value) {
        // zoneDef reads the stored settings, not these state values, so every control writes the
        // preference before the state, or the rebuild would see the old value; the Result keeps a
        // failed build from breaking composition.
        runCatching { LightZone(LightsPrefs.zoneDef(context)) }
    }
    // Remembered once and handed the state holders rather than their values, so it can see later
    // codec, id or index changes through them.
    val sendTurnOn = remember { SendTurnOnAction(tap, codecId, groupId, groupIndex) }

    LaunchedEffect(zone) {
        zone.exceptionOrNull()?.let { say(log, status, it.message ?: it.toString()) }
    }
    LaunchedEffect(Unit) {
        // Shows the next sunrise, arming its alarm again if one is set.
        nextSunrise.value = SunriseSchedule.reschedule(context)
        // Only the permissions not yet granted are requested; the result is not awaited, so a send
        // before the grant fails and act reports it.
        val missing = listOf(LightScanner.scanPermission(), AndroidBleTransmitter.advertisePermission())
            .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) (context as Activity).requestPermissions(missing.toTypedArray(), 1)
    }

    /** Runs [block] in a coroutine; a refused send or setting reaches the status and the log. */
    fun act(what: String, block: suspend () -> Unit): Job = scope.launch {
        // Cancellation is rethrown so a job ended by its scope is not logged as a failure;
        // exception types other than the three caught below are not handled here.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: AndroidBleTransmitter.AdvertiseFailure) {
            say(log, status, "$what failed: ${e.message}")
        } catch (e: IllegalArgumentException) {
            say(log, status, "$what failed: ${e.message}")
        } catch (e: IllegalStateException) {
            say(log, status, "$what failed: ${e.message}")
        }
    }

    /** A send through the zone; the rolling counter is saved after it, so a restart goes on from it. */
    fun send(what: String, block: suspend (LightZone) -> Unit) = act(what) {
        // A zone that failed to build rethrows its stored exception here, so act reports it and
        // nothing is sent.
        val z = zone.getOrThrow()
        try {
            block(z)
            say(log, status, "$what sent")
        } finally {
            // In finally so a counter advanced by frames already sent is kept even when the block
            // throws; after On then Off the test expects 2.
            LightsPrefs.setTxCount(context, z.currentConfig.txCount)
        }
    }

    /** Saves the levels and sends them to the zone. */
    fun setLevels() {
        // Saved before the send, so the levels persist even when the send is refused.
        LightsPrefs.setLevels(context, brightness.value, warmth.value)
        send("Light") { it.setLight(tap, brightness.value, warmth.value, System.currentTimeMillis()) }
    }

    Column {
        Text(room.value)
        Text("Codec ${codecId.value}")
        Text("Group 0x${hex(groupId.value)} index ${groupIndex.value}")
        Text("Status: ${status.value}")
        Text("Last frame: ${lastBytes.value}")

        Button(onClick = { send("On") { TurnOnAction(it, tap)() } }) { Text("On") }
        Button(onClick = { send("Off") { TurnOffAction(it, tap)() } }) { Text("Off") }
        Button(onClick = { act("Send ON") { sendTurnOn(); say(log, status, "Send ON sent") } }) { Text("Send ON") }

        Text("Brightness")
        // Dragging only moves the state; the save and the send happen once, when the drag ends.
        Slider(
            value = brightness.value,
            onValueChange = { brightness.value = it },
            onValueChangeFinished = { setLevels() },
        )
        Text("Warmth")
        Slider(
            value = warmth.value,
            onValueChange = { warmth.value = it },
            onValueChangeFinished = { setLevels() },
        )

        // Saved only after it.pair returns, so a refused pair leaves the screen at "not sent yet".
        Button(onClick = {
            send("Pair") {
                it.pair(tap, System.currentTimeMillis())
                LightsPrefs.setPairSent(context)
                pairSent.value = true
            }
        }) { Text("Pair") }
        Button(onClick = { send("Unpair") { it.unpair(tap, System.currentTimeMillis()) } }) { Text("Unpair") }
        Text(if (pairSent.value) "Pair command sent" else "Pair command not sent yet")

        // Steps to the next codec in pairingCandidates and wraps; a codec not in the list has
        // index -1 and so steps to the first. With three candidates and the current at index 2, (2
        // + 1) % 3 gives 0.
        Button(onClick = {
            val candidates = LightCodecs.pairingCandidates
            val next = candidates[(candidates.indexOf(codecId.value) + 1) % candidates.size]
            LightsPrefs.setCodecId(context, next)
            codecId.value = next
            say(log, status, "Codec $next")
        }) { Text("Next codec") }
        Button(onClick = {
            groupId.value = LightsPrefs.resetGroupId(context)
            say(log, status, "New group id 0x${hex(groupId.value)}")
        }) { Text("New id") }
        OutlinedTextField(
            value = room.value,
            onValueChange = {
                LightsPrefs.setRoomName(context, it)
                room.value = it
            },
            label = { Text("Room name") },
        )

        for (effect in listOf(Sunrise(), WindDown(), Blink())) {
            // onStep saves the counter after each step, so an effect cut short keeps the count of
            // the frames it sent.
            Button(onClick = {
                send(effect.label) { z ->
                    z.runEffect(tap, effect, warmth.value, onStep = {
                        LightsPrefs.setTxCount(context, z.currentConfig.txCount)
                    })
                }
            }) { Text(effect.label) }
        }

        Button(onClick = {
            if (listening.value?.isActive != true) {
                say(log, status, "Listening")
                listening.value = act("Listen") {
                    // collect suspends while the scan runs, so the stored Job stays active until
                    // the flow ends or is cancelled.
                    LightScanner(context).listen().collect(HeardCollector(unknown, seenCount, heard, log, status))
                }
            }
        }) { Text("Listen") }
        Text("Heard ${seenCount.value} advertisements")
        val last = heard.value
        Text(
            if (last == null) "Nothing decoded yet"
            else "Last decoded: ${last.codecId} id 0x${hex(last.config!!.id)}" +
                " index ${last.config.index} cmd 0x${last.cmd!!.cmd.toString(16)}",
        )
        Button(onClick = {
            val h = heard.value
            if (h == null) {
                say(log, status, "Nothing heard to use")
            } else {
                // Preferences first, because the zone rebuild that the state changes below trigger
                // reads them.
                LightsPrefs.setCodecId(context, h.codecId!!)
                LightsPrefs.setGroupId(context, h.config!!.id)
                LightsPrefs.setIndex(context, h.config.index)
                codecId.value = h.codecId
                groupId.value = h.config.id
                groupIndex.value = h.config.index
                say(log, status, "Using ${h.codecId} id 0x${hex(h.config.id)}")
            }
        }) { Text("Use heard") }

        OutlinedTextField(
            value = sunriseText.value,
            onValueChange = { sunriseText.value = it },
            label = { Text("Sunrise time (HH:MM)") },
        )
        // A time not in HH:MM form throws IllegalArgumentException before anything is stored, and
        // act shows it as a failed sunrise alarm.
        Button(onClick = {
            act("Sunrise alarm") {
                nextSunrise.value = SunriseSchedule.set(context, sunriseText.value)
                say(log, status, "Sunrise set for ${nextSunrise.value}")
            }
        }) { Text("Set") }
        Text("Next sunrise: ${nextSunrise.value ?: "not set"}")

        Text("Log")
        for (line in log.value) Text(line)
    }
}

/** An id as unsigned hexadecimal, as v2 ids use all 32 bits. */
internal fun hex(id: Int): String = id.toUInt().toString(16).uppercase()
