package com.briritix.handsfree

import android.Manifest
import com.briritix.handsfree.example.Phone
import com.briritix.handsfree.example.PhoneVoice
import com.briritix.handsfree.stub.Computer
import com.briritix.handsfree.stub.Issuer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each test runs the plug-in as the example host starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneVoice::class])
abstract class PluginTest {
    val out = mutableListOf<String>()
    lateinit var phone: Phone
    var computer: Computer? = null
    var issuer: Issuer? = null

    @Before fun start() {
        // The engine lives for the process; each test is a new process.
        HandsfreeEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        phone = Phone { synchronized(out) { out += it } }
    }

    @After fun stop() { phone.plugin.handleOnStop(); computer?.close(); issuer?.close() }

    fun until(seconds: Int = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!check()) { check(System.currentTimeMillis() < end) { "Timed out; last state ${state()}" }; phone.pump(20) }
    }

    /** Runs a call, does [meanwhile] while it waits, and gives its answer. */
    fun call(method: String, vararg args: Pair<String, Any?>, meanwhile: () -> Unit = {}): Pair<JSONObject?, String?> {
        var answer: Pair<JSONObject?, String?>? = null
        phone.call(json("method" to method, *args)) { value, error -> answer = value to error }
        meanwhile(); until { answer != null }; return answer!!
    }

    /** A call that waits on the phone: [answer] names the phone's line that answers its prompt or screen. */
    fun answered(answer: String, method: String, vararg args: Pair<String, Any?>, line: JSONObject = JSONObject()) =
        call(method, *args) { phone.pump(100); phone.phone(line.put("phone", answer)) }

    fun perform(action: String, vararg args: Pair<String, Any?>) = call("perform", "action" to action, *args)
    fun rejects(message: String, action: String, vararg args: Pair<String, Any?>) = assertEquals(message, perform(action, *args).second)

    /** The latest `snapshot` event. */
    fun state() = synchronized(out) { out.lastOrNull { it.startsWith("event snapshot ") } }?.let { JSONObject(it.removePrefix("event snapshot ")) } ?: JSONObject()

    fun computer(delay: Long = 200, hostSpeech: Boolean = false, account: Boolean = false, port: Int = java.net.ServerSocket(0).use { it.localPort }) =
        Computer("123456", delay, hostSpeech, if (account) Issuer("alice") {}.also { issuer = it; it.start(443) } else null) {}.also { computer = it; it.start(port) }

    /** Older connections, paired with a computer stand-in and connected. */
    fun connected(delay: Long = 200, hostSpeech: Boolean = false): Computer {
        val computer = computer(delay, hostSpeech)
        perform("accountLegacy"); perform("pair", "url" to "http://localhost:${computer.port}", "code" to "123456")
        until { state().optString("connection") == "connected" && state().optJSONArray("projects")?.length() == 2 }
        return computer
    }

    /** A new session in project alpha, opened. */
    fun session(delay: Long = 200, hostSpeech: Boolean = false) = connected(delay, hostSpeech).also {
        perform("selectSession", "id" to null, "projectId" to "project-alpha", "providerInstanceId" to "echo")
        until { state().optBoolean("sessionReady") }
    }

    fun messages(role: String) = state().getJSONArray("messages").objects().filter { it.getString("role") == role }.map { it.getString("text") }

    fun allowMicrophone() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** [text] spoken by espeak-ng, as a 16 kHz mono WAV. */
    fun wav(text: String): ByteArray {
        val raw = File.createTempFile("say", ".wav"); val wav = File.createTempFile("say16", ".wav")
        ProcessBuilder("espeak-ng", "-w", raw.path, text).start().waitFor()
        ProcessBuilder("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path).start().waitFor()
        return wav.readBytes()
    }

    /** Says [text] into the microphone once the phone is not speaking; its recognizer hears [heard]. */
    fun say(text: String, heard: String = text) {
        until { !state().optBoolean("speaking") }; phone.pump(300)
        phone.words.addLast(heard); phone.hear(wav(text))
    }

    /** Hands-free dictation in an open session. */
    fun handsFree(delay: Long = 200) = session(delay).also {
        allowMicrophone(); perform("setHandsFree", "enabled" to true); until { state().getBoolean("recording") }
    }

    /** Voice commands on, with the microphone allowed and a session open. */
    fun voice(delay: Long = 200, hostSpeech: Boolean = false) = session(delay, hostSpeech).also {
        allowMicrophone(); perform("enableVoiceControl", "name" to "Scorpio"); until { state().optBoolean("recording") }
    }
}
