/*
 * Plays two synthesised cues on request from Dart over a method channel. "ok" is a single 80 ms
 * beep, and "no" is two 110 ms 220 Hz beeps with 45 ms of silence between them. Each cue's samples
 * are built on its first request into a static AudioTrack, which is kept and rewound for every
 * later play. The reply to Dart is whether playback started. dispose detaches the handler and
 * releases both tracks.
 */
package sa.com.belrozo.jawwal_ledger

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.math.PI
import kotlin.math.sin

/**
 * The till's own voice: a short high beep confirming an entry and a
 * lower two-beep for a rejection, both synthesised at runtime.
 */
class TillSound(messenger: BinaryMessenger) : MethodCallHandler {

    private val channel = MethodChannel(messenger, "jawwal_ledger/till_sound")
    // Built once and replayed with reloadStaticData(); each cue is a
    // fixed sound.
    private var okTone: AudioTrack? = null
    private var noTone: AudioTrack? = null

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * A cue whose track could not be built stays null and is rebuilt on the next request; if
     * building fails again, play(null) answers false.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        result.success(
            when (call.method) {
                "ok" -> play(okTone ?: track(beep(SCANNER_HZ, 80)).also { okTone = it })
                "no" -> play(noTone ?: track(
                    beep(220.0, 110) + silence(45) + beep(220.0, 110)
                ).also { noTone = it })
                else -> {
                    // The return skips the outer success, so the call gets only the notImplemented
                    // reply.
                    result.notImplemented()
                    return
                }
            }
        )
    }

    /**
     * Rewinds a static track and plays it from the start. Returns false
     * when there is no track or it is not in a playable state.
     */
    private fun play(tone: AudioTrack?): Boolean {
        if (tone == null) return false
        return try {
            // Stopping first lets a cue that is still sounding restart. reloadStaticData rewinds
            // the static buffer to its start.
            tone.stop()
            tone.reloadStaticData()
            tone.play()
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    private fun beep(hertz: Double, millis: Int): ShortArray {
        // For the ok cue, n = 44100 × 80 / 1000 = 3528 samples and fade = 132. The sine ramps up
        // over the first 132 samples and down over the last 132, so the edges do not click.
        val n = RATE * millis / 1000
        // The cap at n / 2 keeps the two ramps from overlapping in very short beeps.
        val fade = (RATE * 3 / 1000).coerceAtMost(n / 2)
        return ShortArray(n) { i ->
            val envelope = when {
                i < fade -> i.toDouble() / fade
                i < n - fade -> 1.0
                else -> (n - i).toDouble() / fade
            }
            (sin(2.0 * PI * hertz * i / RATE) * envelope * AMPLITUDE)
                .toInt().toShort()
        }
    }

    /**
     * All-zero samples; 45 ms gives 1984 samples, because the .5 of 1984.5 is dropped.
     */
    private fun silence(millis: Int) = ShortArray(RATE * millis / 1000)

    /**
     * copyOf pads with zeros to the joint length, and the right array is copied in after the left.
     * a + b + c groups as (a + b) + c, so the no cue is 4851 + 1984 + 4851 = 11686 samples.
     */
    private operator fun ShortArray.plus(other: ShortArray) = copyOf(size + other.size)
        .also { other.copyInto(it, destinationOffset = size) }

    // Never let a sound take the ledger down: a device that refuses the
    // route simply stays silent.
    private fun track(samples: ShortArray): AudioTrack? = try {
        // Static mode needs the whole sound written before play. The buffer holds two bytes per
        // 16-bit mono sample, for example 7056 bytes for the ok cue.
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(samples.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
            .also { it.write(samples, 0, samples.size) }
    } catch (e: UnsupportedOperationException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        const val RATE = 44_100
        const val SCANNER_HZ = 2730.0
        // Well under full scale: a confirmation, never an interruption.
        const val AMPLITUDE = 11000.0
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        // runCatching keeps a failing release of one track from stopping the other from being
        // released.
        listOf(okTone, noTone).forEach { runCatching { it?.release() } }
        // Nulled so the lazy builders in onMethodCall would create fresh tracks rather than touch
        // released ones.
        okTone = null
        noTone = null
    }
}
