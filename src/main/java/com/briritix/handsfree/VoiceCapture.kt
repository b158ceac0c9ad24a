package com.briritix.handsfree

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * The microphone at 16 kHz mono 16-bit, read on a thread of its own and scored by SileroVad in
 * 512-sample frames (32 ms). Utterances are cut on the main thread, where the callbacks run.
 */
class VoiceCapture(context: Context) {
    companion object {
        private const val FRAME = 512
        private const val SPEECH = 0.5f
        /** 25 frames (800 ms) of silence close a hands-free utterance. */
        private const val SILENCE_FRAMES = 25
        /** A take needs 8 frames (256 ms) of speech to count; shorter noises are dropped. */
        private const val MIN_SPEECH_FRAMES = 8
        /** 10 frames (320 ms) before the speech starts are kept, so its first sound is not cut. */
        private const val PREROLL_FRAMES = 10
        /** 30 s at 32 bytes per millisecond. */
        private const val MAX_BYTES = 30 * 16_000 * 2
    }

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    var onRecording: (Boolean) -> Unit = {}
    var onCapturing: (Boolean) -> Unit = {}
    var onActivity: (Boolean, Double, Boolean) -> Unit = { _, _, _ -> }
    var onError: (String) -> Unit = {}
    var onUtterance: (ByteArray) -> Unit = {}
    /** Bumped by stop, so a reader thread of an earlier start stops and its frames are ignored. */
    @Volatile private var generation = 0
    @Volatile private var resetDetector = false
    private var recording = false
    private var manual = false
    private var suppressed = false
    private var capturing = false
    private var take = ByteArrayOutputStream()
    private val preroll = ArrayDeque<ByteArray>()
    private var speechFrames = 0
    private var silentFrames = 0
    private var frames = 0

    fun start(manual: Boolean) {
        stop()
        this.manual = manual; recording = true; onRecording(true)
        val epoch = ++generation
        Thread({ read(epoch) }, "voice-capture").start()
        if (manual) open()
    }

    private fun read(epoch: Int) {
        var record: AudioRecord? = null
        try {
            SileroVad(app).use { vad ->
                val size = maxOf(AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8)
                record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
                    .takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return fail(epoch, "The microphone could not start. Close other apps that use it and try again.")
                record!!.startRecording()
                val samples = ShortArray(FRAME)
                while (epoch == generation) {
                    var filled = 0
                    while (filled < FRAME && epoch == generation) {
                        val read = record!!.read(samples, filled, FRAME - filled)
                        if (read < 0) return fail(epoch, "The microphone stopped ($read). Tap to start listening again.")
                        filled += read
                    }
                    if (resetDetector) { vad.reset(); resetDetector = false }
                    val probability = vad.probability(FloatArray(FRAME) { samples[it] / 32768f })
                    val level = sqrt(samples.sumOf { it.toDouble() * it } / FRAME) / 32768
                    val bytes = ByteArray(FRAME * 2) { (samples[it / 2].toInt() shr (8 * (it % 2))).toByte() }
                    main.post { if (epoch == generation) frame(bytes, probability >= SPEECH, level) }
                }
            }
        } catch (_: Exception) {
            fail(epoch, "The voice detector could not start. Reinstall Handsfree, or type your message.")
        } finally {
            record?.run { runCatching { stop() }; release() }
        }
    }

    private fun fail(epoch: Int, message: String) { main.post { if (epoch == generation) { stop(); onError(message) } } }

    private fun open() { capturing = true; take = ByteArrayOutputStream(); speechFrames = 0; silentFrames = 0; onCapturing(true) }

    private fun frame(bytes: ByteArray, speech: Boolean, level: Double) {
        if (frames++ % 3 == 0) onActivity(!suppressed, if (suppressed) 0.0 else level, speech && !suppressed)
        // While the phone speaks, the microphone is not heard at all.
        if (suppressed) return
        if (!capturing) {
            preroll.addLast(bytes); while (preroll.size > PREROLL_FRAMES) preroll.removeFirst()
            if (!speech) return
            open(); preroll.forEach(take::write); preroll.clear()
        } else take.write(bytes)
        if (speech) { speechFrames++; silentFrames = 0 } else silentFrames++
        if (!manual && (silentFrames >= SILENCE_FRAMES || take.size() >= MAX_BYTES)) close(true)
        else if (manual && take.size() >= MAX_BYTES) finish()
    }

    /** Hands-free takes go on only when they held enough speech; push-to-talk keeps all it heard. */
    private fun close(handOn: Boolean) {
        if (!capturing) return
        val pcm = take.toByteArray(); val counted = manual || speechFrames >= MIN_SPEECH_FRAMES
        capturing = false; take = ByteArrayOutputStream(); speechFrames = 0; silentFrames = 0; onCapturing(false)
        if (handOn && counted && pcm.isNotEmpty()) onUtterance(pcm)
    }

    /** Ends the current take now and hands it on; push-to-talk then lets the microphone go. */
    fun finish() { val single = manual; close(true); if (single) stop() }

    fun discard() { preroll.clear(); close(false) }

    fun suppress(active: Boolean) {
        if (active == suppressed) return
        suppressed = active; if (active) discard() else resetDetector = true
    }

    fun stop() {
        generation++; discard(); frames = 0
        if (recording) { recording = false; onActivity(false, 0.0, false); onRecording(false) }
    }
}
