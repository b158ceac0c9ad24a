// The example host: the app's part that starts the plug-in through the Capacitor stand-in, on a phone that
// Robolectric stands in for. The phone's own parts (permission prompts, started screens, the microphone,
// the speech recognizer and the offline voice) answer as this class is told; no logic of the plug-in is here.
package com.briritix.handsfree.example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.briritix.handsfree.HandsfreePlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The phone's offline English voice: its engine starts, and synthesis writes real audio, spoken by espeak-ng. */
@Implements(TextToSpeech::class)
class PhoneVoice : ShadowTextToSpeech() {
    @Implementation override fun initTts(): Int = TextToSpeech.SUCCESS.also { Handler(Looper.getMainLooper()).post { onInitListener?.onInit(it) } }

    @Implementation override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        runCatching { ProcessBuilder("espeak-ng", "-w", file.path, text.toString()).start().waitFor() }
        Handler(Looper.getMainLooper()).post { utteranceProgressListener?.onDone(utteranceId) }
        return TextToSpeech.SUCCESS
    }
}

class Phone(private val out: (String) -> Unit = ::println) {
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    val plugin = HandsfreePlugin()
    /** What the phone's recognizer hears in each coming utterance, in order. */
    val words = ArrayDeque<String>()
    /** 16 kHz mono samples waiting to reach the microphone. */
    private val microphone = ArrayDeque<Short>()
    /** A recognizer that fails answers with this error code instead. */
    var recognizerError: Int? = null
    private var englishInstalled = true
    private var answered: SpeechRecognizer? = null

    init {
        val app = RuntimeEnvironment.getApplication()
        // A browser for the sign-in screen.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("0102")) })
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
        ShadowTextToSpeech.addVoice(Voice("en-us-x-offline", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // The phone's media player takes the computer's audio as a clip of one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val heard = synchronized(microphone) { (0 until sizeInShorts).map { microphone.removeFirstOrNull() } }
                // A quiet room, at the pace of a real microphone.
                if (heard.all { it == null }) Thread.sleep(sizeInShorts / 16L)
                heard.forEachIndexed { index, sample -> audioData[offsetInShorts + index] = sample ?: 0 }
                return sizeInShorts
            }
        } }
        plugin.activity = activity.get()
        plugin.listeners["snapshot"] = mutableListOf({ state -> out("event snapshot $state") })
        plugin.listeners["microphoneActivity"] = mutableListOf({ level -> out("event microphoneActivity $level") })
        plugin.load(); plugin.handleOnResume()
    }

    /** Runs one call on the plug-in by its @PluginMethod name; the answer is printed and handed to [answer]. */
    fun call(request: JSONObject, answer: (JSObject?, String?) -> Unit = { _, _ -> }) {
        val method = request.optString("method")
        val call = PluginCall(JSObject(request.toString())) { value, error ->
            out(if (error == null) "resolve $method $value" else "reject $method $error"); answer(value, error)
        }
        plugin.javaClass.getMethod(method, PluginCall::class.java).invoke(plugin, call)
    }

    /** Lets [ms] of real time pass on the phone: the main looper runs, and its own parts answer. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); recognizer(); Thread.sleep(10) } while (System.currentTimeMillis() < end)
    }

    /** The phone's lines: {"phone": "allow" | "deny" | "scan" | "signIn" | "cancel" | "speak" | "english" | "resume" | "stop" | "destroy" | "wait"}. */
    fun phone(line: JSONObject) {
        val app = RuntimeEnvironment.getApplication()
        when (line.getString("phone")) {
            "allow", "deny" -> {
                val request = shadowOf(activity.get()).lastRequestedPermission ?: return out("phone: no permission prompt")
                if (line.getString("phone") == "allow") shadowOf(app).grantPermissions(*request.requestedPermissions)
                else shadowOf(app).denyPermissions(*request.requestedPermissions)
                plugin.handleRequestPermissionsResult()
            }
            "scan" -> result(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", line.getString("text")).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            "signIn" -> signIn()
            "cancel" -> result(Activity.RESULT_CANCELED, null)
            "speak" -> {
                line.optJSONArray("words")?.let { list -> (0 until list.length()).forEach { words.addLast(list.getString(it)) } }
                hear(File(line.getString("wav")).readBytes())
            }
            "english" -> englishInstalled = line.getBoolean("installed")
            "resume" -> { activity.resume(); plugin.handleOnResume() }
            "stop" -> { activity.pause().stop(); plugin.handleOnStop() }
            "destroy" -> { plugin.handleOnDestroy(); activity.destroy() }
            "wait" -> pump(line.optLong("ms", 1_000))
        }
    }

    /** Puts the samples of a 16 kHz mono 16-bit WAV file into the microphone. */
    fun hear(wav: ByteArray) {
        val data = (12 until wav.size - 8).first { String(wav, it, 4) == "data" }
        val samples = ByteBuffer.wrap(wav, data + 8, wav.size - data - 8).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        synchronized(microphone) { while (samples.hasRemaining()) microphone.addLast(samples.get()) }
    }

    private fun result(code: Int, data: Intent?) {
        val started = shadowOf(activity.get()).nextStartedActivityForResult ?: return out("phone: no screen is waiting for a result")
        out("phone: ${started.intent.component?.className ?: started.intent.action} answered $code")
        plugin.handleOnActivityResult(code, data)
    }

    /** The sign-in screen: the browser follows the authorization request to the issuer, and its redirect comes back. */
    private fun signIn() {
        val started = shadowOf(activity.get()).peekNextStartedActivityForResult() ?: return out("phone: no sign-in screen")
        val request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
        val browser = started.intent.getParcelableExtra("authIntent", Intent::class.java)!!
        val redirect = try {
            (URL(browser.dataString).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location").also { disconnect() } } ?: throw IOException("no redirect")
        } catch (error: IOException) { out("phone: the browser could not reach ${browser.data?.host}: ${error.message}"); return result(Activity.RESULT_CANCELED, null) }
        result(Activity.RESULT_OK, AuthorizationResponse.Builder(request).fromUri(android.net.Uri.parse(redirect)).build().toIntent())
    }

    /** The phone's on-device recognizer: answers support checks, downloads English, and hears the queued words. */
    private fun recognizer() {
        val latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { it !== answered } ?: return
        val shadow = shadowOf(latest)
        answered = latest
        when {
            shadow.latestModelDownloadIntent != null -> englishInstalled = true
            shadow.lastRecognizerIntent?.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE) == true -> {
                val heard = words.removeFirstOrNull()
                out("phone: recognizer heard ${heard ?: "nothing"}")
                if (heard == null || recognizerError != null) shadow.triggerOnError(recognizerError ?: SpeechRecognizer.ERROR_NO_MATCH)
                else shadow.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard)) })
            }
            shadow.isDestroyed -> {}
            else -> shadow.triggerSupportResult(RecognitionSupport.Builder().setSupportedOnDeviceLanguages(listOf("en-US"))
                .setInstalledOnDeviceLanguages(if (englishInstalled) listOf("en-US") else listOf()).build())
        }
    }
}
