/*
 * Runs Android's on-device recognizer for three jobs: checking English support, asking for the
 * English model and polling until it is installed, and transcribing one buffer of PCM. Every
 * public entry first calls cancel, which bumps generation and releases the recognizer, the audio
 * descriptor and any pending poll. Each callback compares the generation it captured and answers
 * only if no later call has started since. Each job opens its own recognizer and releases it
 * before handing on its result. checkEnglish also stores the installed English tag in language,
 * and every later intent uses that tag.
 */
package com.briritix.handsfree

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.util.Locale

/** Offline English recognition with Android's on-device SpeechRecognizer. */
class DeviceTranscriber(context: Context) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * The recognizer, the audio descriptor and the pending poll live only for the current job;
     * release clears all three.
     */
    private var recognizer: SpeechRecognizer? = null
    private var audio: ParcelFileDescriptor? = null
    private var poll: Runnable? = null
    /** Bumped by cancel, so a cancelled call answers nothing. */
    private var generation = 0
    /**
     * checkEnglish replaces this with the tag actually installed, so if only "en-GB" is installed,
     * later intents ask for "en-GB".
     */
    var language = "en-US"
    var vocabulary = ArrayList<String>()

    private fun intent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language).putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)

    /**
     * Null means the phone has no on-device recognition; each caller turns that into its own
     * "unavailable" answer.
     */
    private fun open(): SpeechRecognizer? = if (SpeechRecognizer.isOnDeviceRecognitionAvailable(app))
        SpeechRecognizer.createOnDeviceSpeechRecognizer(app).also { recognizer = it } else null

    private fun release() {
        recognizer?.destroy(); recognizer = null; audio?.close(); audio = null; poll?.let(main::removeCallbacks); poll = null
    }

    /**
     * The generation is bumped before cancelling, so a callback fired by the cancel itself is
     * already ignored.
     */
    fun cancel() { generation++; recognizer?.cancel(); release() }

    /** English support on this phone: every locale list is searched for an English tag. */
    private fun support(done: (RecognitionSupport?, Int) -> Unit) {
        // -1 marks "no recognizer at all"; checkEnglish reads null with -1 as unavailable and any
        // other null as an error.
        val service = open() ?: return done(null, -1)
        val epoch = generation
        service.checkRecognitionSupport(intent(), app.mainExecutor, object : RecognitionSupportCallback {
            // Releasing before done lets done start a new job on a fresh recognizer.
            override fun onSupportResult(result: RecognitionSupport) { if (epoch == generation) { release(); done(result, 0) } }
            override fun onError(error: Int) { if (epoch == generation) { release(); done(null, error) } }
        })
    }

    /**
     * Only the language subtag is compared, so "en-GB" and "en" match and "fr-FR" does not. The
     * first match in list order wins.
     */
    private fun english(languages: List<String>) = languages.firstOrNull { Locale.forLanguageTag(it).language == "en" }

    fun checkEnglish(done: (SpeechCheck) -> Unit) {
        cancel()
        support { result, error ->
            val installed = result?.let { english(it.installedOnDeviceLanguages) }
            // The checks go in order: installed beats pending, and pending beats merely supported.
            // With installed [] and pending ["en-US"], the answer is "pending".
            done(when {
                result == null && error == -1 -> SpeechCheck("unavailable", "This phone has no on-device speech recognition. Install or update Google's speech services.")
                result == null -> SpeechCheck("error", "Could not check offline English ($error). Try again.")
                installed != null -> { language = installed; SpeechCheck("ready", "Offline English recognition is ready.") }
                english(result.pendingOnDeviceLanguages) != null -> SpeechCheck("pending", "Offline English is downloading. Keep the phone online.")
                english(result.supportedOnDeviceLanguages) != null -> SpeechCheck("missing", "Download offline English recognition to use voice.")
                else -> SpeechCheck("unsupported", "This phone's recognizer has no offline English. Choose another voice input app in Android Settings.")
            })
        }
    }

    /** Asks Android for offline English, then checks every 2 s for up to two minutes until it is installed. */
    fun downloadEnglish(done: (String?) -> Unit) {
        cancel()
        val service = open() ?: return done("This phone has no on-device speech recognition.")
        // The recognizer that asked for the download is released at once; each later check opens a
        // new one through support.
        service.triggerModelDownload(intent()); release()
        val epoch = generation; var tries = 0
        fun check(): Unit = support { result, error ->
            if (epoch != generation) return@support
            when {
                result == null -> done("Could not download offline English ($error). Try again.")
                english(result.installedOnDeviceLanguages) != null -> done(null)
                // Sixty checks at 2 s apart give up after about two minutes. The counter rises
                // only when a result came back without English installed.
                ++tries >= 60 -> done("The English download is still running. Check voice setup again later.")
                else -> poll = Runnable { check() }.also { main.postDelayed(it, 2_000) }
            }
        }
        // The first check runs 2 s after the request, not at once.
        poll = Runnable { check() }.also { main.postDelayed(it, 2_000) }
    }

    /** Recognizes one utterance of 16 kHz mono 16-bit PCM, fed to the recognizer as its audio source. */
    fun transcribe(pcm: ByteArray, done: (Result<String>) -> Unit) {
        cancel()
        val service = open() ?: return done(Result.failure(IllegalStateException("On-device recognition is unavailable.")))
        val epoch = generation
        // The open descriptor keeps the audio readable after its file is gone.
        val file = File.createTempFile("utterance-", ".pcm", app.cacheDir).apply { writeBytes(pcm) }
        // audio keeps the descriptor so that release closes it once a result comes or the job is
        // cancelled.
        val source = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { audio = it; file.delete() }
        fun finish(result: Result<String>) { if (epoch == generation) { release(); done(result) } }
        service.setRecognitionListener(object : RecognitionListener {
            // A missing or empty result list gives "".
            override fun onResults(results: Bundle) = finish(Result.success(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()))
            // No match and a speech timeout count as silence and succeed with "". Any other code
            // fails, with the code in the message.
            override fun onError(error: Int) = finish(
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) Result.success("")
                else Result.failure(IllegalStateException("Recognition failed ($error). Try again.")))
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // The extras make the recognizer read from the descriptor instead of the microphone. Mono,
        // 16-bit and 16 kHz must match the bytes that were passed in.
        service.startListening(intent().putExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, vocabulary)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000))
    }
}
