/*
 * Plays assistant replies aloud, either by decoding supplied audio bytes with MediaPlayer or by
 * speaking text with the platform text-to-speech engine. prepare starts the engine, keeps offline
 * English voices ranked best first, and probes each one by synthesizing a short word to a file
 * until one yields audio. enqueue adds replies to a bounded queue, and next plays them one at a
 * time. Each playback ends in complete, which moves to the next item, or in fail, which stops
 * everything and empties the queue. A generation counter and the active utterance id let late
 * engine callbacks, player callbacks and timers be ignored.
 */
package com.briritix.handsfree

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

@Suppress("DEPRECATION")
class DeviceSpeaker(context: Context) {
    /**
     * One queued item. Audio, when present, is tried before text. The trace JSON collects backend
     * and reason fields and is reported through onPlaybackEvent.
     */
    private data class Reply(val text: String, val audio: ByteArray? = null, val trace: JSONObject? = null)

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val audio = app.getSystemService(AudioManager::class.java)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    /**
     * Any negative focus change, which is a loss, arriving while speaking calls fail, which ends
     * the current reply and clears the whole queue.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener({ change ->
            if (change < 0 && speaking) fail("Audio interrupted. Tap to resume.")
        }, main)
        .build()
    private var tts: TextToSpeech? = null
    private val queue = ArrayDeque<Reply>()
    private var ready = false
    /**
     * Bumped on each init, on a failed init and on stop. Init callbacks and deadlines compare it
     * with the value they captured, so results from an older round are dropped.
     */
    private var generation = 0
    var speaking = false
        private set
    /**
     * Id of the utterance now playing, or null when idle. Engine, player and timer callbacks
     * carrying any other id do nothing.
     */
    private var active: String? = null
    private var current: Reply? = null
    private var media: MediaPlayer? = null
    private var initializing = false
    /**
     * Callbacks from prepare calls made while init runs. All of them get the same result from
     * finishInit, or a cancel message from stop.
     */
    private val waiters = mutableListOf<(String?) -> Unit>()
    private var candidates: ArrayDeque<Voice> = ArrayDeque()
    private var probeId: String? = null
    private var probeFile: File? = null
    private var setupDeadline: Runnable? = null
    private var deadline: Runnable? = null
    var onState: (Boolean) -> Unit = {}
    var onError: (String) -> Unit = {}
    var onPlaybackEvent: (String, JSONObject) -> Unit = { _, _ -> }
    var lastPlaybackBackend: String? = null
        private set
    var engineName: String? = null
        private set
    var voiceName: String? = null
        private set
    internal var muteForTest = false

    /**
     * Returns at once when ready. Otherwise it queues the callback and starts init only on the
     * first call. A 10-second deadline ends init with an error if the engine never reports back.
     * The engine callback is reposted to the main looper and skipped if stop or a failure has
     * since bumped generation.
     */
    fun prepare(done: (String?) -> Unit) {
        if (ready) return done(null)
        waiters += done
        if (initializing) return
        initializing = true
        val initGeneration = ++generation
        setupDeadline = Runnable {
            if (initGeneration == generation) finishInit("Speech engine did not start. Check Android text-to-speech settings.")
        }.also { main.postDelayed(it, 10_000) }
        tts = TextToSpeech(app) { status ->
            main.post {
                if (initGeneration != generation || !initializing) return@post
                val service = tts
                if (status != TextToSpeech.SUCCESS || service == null) return@post finishInit("Text-to-speech is unavailable. Install an Android speech engine.")
                try {
                    // Network-only and non-English voices are dropped. Installed voices sort first
                    // (false sorts before true), then voices matching the default locale, then US
                    // voices, then higher quality.
                    candidates = ArrayDeque(service.voices.orEmpty()
                        .filter { it.locale.language == Locale.ENGLISH.language && !it.isNetworkConnectionRequired }
                        .sortedWith(compareBy<Voice> { it.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) }
                            .thenByDescending { it.locale == Locale.getDefault() }
                            .thenByDescending { it.locale.country == "US" }
                            .thenByDescending { it.quality }))
                    if (candidates.isEmpty()) return@post finishInit("An offline English speaking voice is unavailable. Open Speaking voice settings and install English for your selected TTS engine.")
                    service.setAudioAttributes(attributes)
                    service.setSpeechRate(1f)
                    service.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String) {}

                        // Serves both the probe synthesis and normal utterances. A probe id counts
                        // only while initializing; any other id goes to complete, which ignores
                        // ids that are not active.
                        override fun onDone(id: String) {
                            main.post {
                                if (id == probeId && initializing) {
                                    // A probe file larger than a bare WAV header means the voice produced audio.
                                    if ((probeFile?.length() ?: 0L) > 44) { ready = true; finishInit(null) } else probeNext()
                                } else complete(id)
                            }
                        }

                        @Deprecated("Platform compatibility")
                        override fun onError(id: String) = onError(id, -1)

                        // A probe error moves on to the next voice. An error on the active
                        // utterance stops all playback.
                        override fun onError(id: String, code: Int) {
                            main.post {
                                if (id == probeId && initializing) probeNext()
                                else if (id == active) fail("Speech playback failed ($code). Tap to resume or read the reply.")
                            }
                        }

                        // stop clears active before it calls tts.stop, so the onStop caused by our
                        // own stop finds no match and does not call fail again.
                        override fun onStop(id: String, interrupted: Boolean) {
                            main.post {
                                if (id == active) fail("Speech playback stopped. Tap to resume.")
                            }
                        }
                    })
                    engineName = service.defaultEngine
                    probeNext()
                } catch (_: Exception) {
                    finishInit("Could not prepare the offline voice. Check Android speech settings.")
                }
            }
        }
    }

    private fun clearProbe() {
        probeId = null
        probeFile?.delete()
        probeFile = null
    }

    /**
     * Tries candidates in order and skips any voice that setVoice rejects. Once a synthesizeToFile
     * request is accepted it returns and waits for onDone or onError. Example: the first voice is
     * rejected, the second writes only 44 bytes and leads back here, and the third writes more, so
     * ready becomes true.
     */
    private fun probeNext() {
        clearProbe()
        val service = tts ?: return
        while (candidates.isNotEmpty()) {
            val voice = candidates.removeFirst()
            if (service.setVoice(voice) == TextToSpeech.SUCCESS) {
                voiceName = voice.name
                val id = "setup:$generation:${UUID.randomUUID()}"
                probeId = id
                val file = File.createTempFile("speech-check-", ".wav", app.cacheDir)
                probeFile = file
                if (service.synthesizeToFile("Ready.", null, file, id) == TextToSpeech.SUCCESS) return
                clearProbe()
            }
        }
        finishInit("Download an offline English speaking voice in Speaking voice settings. The recognition download is separate.")
    }

    /**
     * Discards the engine and its chosen voice, so voice selection runs again from the start.
     */
    fun refresh(done: (String?) -> Unit) { shutdown(); prepare(done) }

    /**
     * On error it bumps generation so late engine callbacks are ignored, and it releases the
     * engine. The waiters are copied before the list is cleared, so a callback that calls prepare
     * again starts a fresh list.
     */
    private fun finishInit(error: String?) {
        setupDeadline?.let(main::removeCallbacks); setupDeadline = null
        initializing = false
        clearProbe()
        candidates.clear()
        if (error != null) { generation++; tts?.shutdown(); tts = null; ready = false }
        val done = waiters.toList(); waiters.clear()
        done.forEach { it(error) }
    }

    /**
     * Limits count the new item: 40 items, 32,000 characters, 24 MiB of audio. Example: 39 queued
     * items of 800 characters total 31,200, so a 900-character reply gives 32,100 and is rejected.
     * The stored trace is a copy, but the "queued" event passes the caller's object.
     */
    fun enqueue(text: String, audio: ByteArray? = null, trace: JSONObject? = null) {
        if (text.isBlank() && audio == null) return
        val queuedText = queue.sumOf { it.text.length }
        val queuedAudio = queue.sumOf { it.audio?.size ?: 0 }
        if (queue.size >= 40 || queuedText + text.length > 32_000 || queuedAudio + (audio?.size ?: 0) > 24 * 1024 * 1024) {
            trace?.let { onPlaybackEvent("ignored", JSONObject(it.toString()).put("reason", "queue_full")) }
            return onError("Speech queue is full. Read the remaining reply in the conversation.")
        }
        queue.addLast(Reply(text, audio, trace?.let { JSONObject(it.toString()) }))
        trace?.let { onPlaybackEvent("queued", it) }
        // When a reply is already active, this item is picked up later by next after complete.
        if (active == null) next()
    }

    /**
     * speaking stays true from item to item until the queue empties, so focus is requested once
     * per run of replies.
     */
    private fun beginPlayback(): Boolean {
        if (speaking) return true
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail("Another app is using audio. Tap to resume.")
            return false
        }
        speaking = true
        onState(true)
        return true
    }

    /**
     * Each event receives a copy, so later changes to the trace do not alter an event already
     * sent.
     */
    private fun trace(event: String) { current?.trace?.let { onPlaybackEvent(event, JSONObject(it.toString())) } }
    private fun releaseMedia() { media?.release(); media = null }

    /**
     * When the queue is empty it releases focus and reports idle. Audio over 12 MiB is never
     * decoded and goes to text instead. That path is marked as a fallback only when the item has a
     * trace, and it gets the reason missing_audio.
     */
    private fun next() {
        if (queue.isEmpty()) {
            current = null; active = null; speaking = false
            audio.abandonAudioFocusRequest(focus)
            onState(false)
            return
        }
        val item = queue.removeFirst().also { current = it }
        val id = "$generation:${UUID.randomUUID()}"
        active = id
        if (item.audio != null && item.audio.size <= 12 * 1024 * 1024) playAudio(id, item.audio)
        else playText(id, fallback = item.trace != null)
    }

    /**
     * Serves the bytes from memory and prepares them asynchronously under a 15-second deadline.
     * Once prepared, a duration of zero or more than two minutes is rejected. Otherwise playback
     * starts and the deadline is reset to the duration plus 10 seconds. Failure at any stage falls
     * back to speech through audioFailed.
     */
    private fun playAudio(id: String, bytes: ByteArray) {
        if (!beginPlayback()) return
        try {
            val player = MediaPlayer().also { media = it }
            player.setAudioAttributes(attributes)
            if (muteForTest) player.setVolume(0f, 0f)
            player.setDataSource(object : MediaDataSource() {
                // Returns -1 at or past the end of the data. Example: with 100 bytes, position 90
                // and size 32, n is 10.
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int = when {
                    size == 0 -> 0
                    position < 0 || position >= bytes.size -> -1
                    else -> { val n = minOf(size, bytes.size - position.toInt()); bytes.copyInto(buffer, offset, position.toInt(), position.toInt() + n); n }
                }
                override fun getSize(): Long = bytes.size.toLong()
                override fun close() {}
            })
            player.setOnPreparedListener {
                // The media identity check ignores a player that has already been replaced or
                // released.
                if (id != active || media !== it) return@setOnPreparedListener
                if (it.duration <= 0 || it.duration > 120_000) audioFailed(id, -1, "decode")
                else {
                    try {
                        it.start()
                        lastPlaybackBackend = "host"
                        current?.trace?.put("backend", "host")
                        trace("playing")
                        arm(id, it.duration + 10_000L) { audioFailed(id, -1, "play") }
                    } catch (_: Exception) {
                        audioFailed(id, -1, "play")
                    }
                }
            }
            player.setOnCompletionListener { if (media === it) complete(id) }
            player.setOnErrorListener { source, what, _ ->
                if (media === source) audioFailed(id, what, "decode")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            arm(id, 15_000) { audioFailed(id, -1, "decode") }
            player.prepareAsync()
        } catch (_: Exception) {
            audioFailed(id, -1, "decode")
        }
    }

    /**
     * Reason fields are written before retrying the same id as text, so playText keeps this reason
     * instead of setting missing_audio.
     */
    private fun audioFailed(id: String, code: Int, stage: String) {
        if (active != id) return
        releaseMedia(); deadline?.let(main::removeCallbacks); deadline = null
        current?.trace?.put("reason", "audio_error")?.put("stage", stage)?.put("errorCode", code)?.put("errorDomain", "other")
        playText(id, fallback = true)
    }

    /**
     * If the engine is not ready, it prepares first and retries with fallback false, so the
     * fallback event is sent only once. Text is split into chunks of at most the smaller of 2,000
     * and the engine's input limit.
     */
    private fun playText(id: String, fallback: Boolean) {
        if (active != id) return
        val item = current ?: return
        if (fallback) {
            item.trace?.put("backend", "device")
            if (item.trace?.has("reason") == false) item.trace.put("reason", "missing_audio")
            trace("fallback")
        }
        if (item.text.isBlank()) return complete(id)
        if (!ready) return prepare { error -> if (active != id) return@prepare; if (error != null) fail(error) else playText(id, false) }
        if (!beginPlayback()) return
        val chunks = SpeechText.chunks(
            item.text,
            minOf(2_000, TextToSpeech.getMaxSpeechInputLength())
        )
        // Pushing in reverse keeps the original order: for chunks a, b and c, c is added first and
        // then b, so the queue starts b, c. These follow-up chunks carry no trace or audio.
        chunks.drop(1).asReversed().forEach { queue.addFirst(Reply(it)) }
        val text = chunks.first()
        current = item.copy(text = text, audio = null)
        // The timeout is 180 ms per character plus 10 seconds, capped at 180 seconds. A
        // 100-character chunk gets 28,000 ms; a 2,000-character chunk would get 370,000 ms and is
        // capped.
        arm(id, (text.length * 180L + 10_000L).coerceAtMost(180_000L)) { fail("Speech playback timed out. Tap to resume.") }
        val params = Bundle()
        if (muteForTest) params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
        // QUEUE_FLUSH drops anything the engine still holds; the order of replies is kept by the
        // queue in this class.
        if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, id) != TextToSpeech.SUCCESS)
            fail("Could not play this reply. Check Android speech settings.")
        else {
            lastPlaybackBackend = "device"
            current?.trace?.put("backend", "device")
            trace("playing")
        }
    }

    /**
     * Only one deadline is pending at a time. Its action runs only if the id is still active.
     */
    private fun arm(id: String, delay: Long, action: () -> Unit) {
        deadline?.let(main::removeCallbacks)
        deadline = Runnable { if (active == id) action() }.also { main.postDelayed(it, delay) }
    }

    private fun complete(id: String) {
        if (id != active) return
        deadline?.let(main::removeCallbacks); deadline = null
        releaseMedia()
        trace("finished")
        active = null; current = null
        next()
    }

    /**
     * Reports cancelled for the current item and every queued trace, though queued traces are
     * passed without copying. During init it releases the engine and tells each waiter it was
     * canceled. Otherwise it only halts speech and keeps the engine ready.
     */
    fun stop() {
        trace("cancelled")
        queue.forEach { it.trace?.let { trace -> onPlaybackEvent("cancelled", trace) } }
        generation++; active = null; current = null; queue.clear()
        releaseMedia()
        clearProbe()
        candidates.clear()
        deadline?.let(main::removeCallbacks); deadline = null
        setupDeadline?.let(main::removeCallbacks); setupDeadline = null
        if (initializing) {
            initializing = false; ready = false; tts?.shutdown(); tts = null
            val done = waiters.toList(); waiters.clear(); done.forEach { it("Speech preparation canceled.") }
        } else tts?.stop()
        speaking = false
        audio.abandonAudioFocusRequest(focus)
        onState(false)
    }

    /**
     * stop runs first, so onError handlers see the idle state.
     */
    private fun fail(message: String) {
        stop(); onError(message)
    }

    /**
     * Also releases the engine, so the next prepare builds a new one and probes voices again.
     */
    fun shutdown() { stop(); ready = false; tts?.shutdown(); tts = null }
}
