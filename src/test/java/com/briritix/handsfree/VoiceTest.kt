/*
 * Drives speech setup, voice commands, dictation and microphone handling through the phone's
 * recognizer hooks. Audio comes in as WAV bytes from PluginTest.wav, which runs espeak-ng and sox.
 * phone.words gives what the recognizer reports for each utterance. Checks wait on snapshot flags
 * such as recording, capturing and speaking, or count "phone: recognizer heard" lines.
 */
package com.briritix.handsfree

import android.speech.SpeechRecognizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

class VoiceTest : PluginTest() {
    private fun setup() = state().getJSONObject("speechSetup")
    /**
     * Each line is one utterance handed to the recognizer, so 0 means nothing got through.
     */
    private fun heard() = out.count { it.startsWith("phone: recognizer heard") }
    /** [seconds] of silence, as a WAV's data chunk. */
    private fun silence(seconds: Double) = ByteArray(12) + "data".toByteArray() + ByteArray(4) + ByteArray((32_000 * seconds).toInt())

    @Test fun speechReadinessNeedsTheMicrophoneAndOfflineEnglish() {
        // Before microphone permission is granted, recognition reports the permission state.
        assertEquals("permission", call("getSnapshot").first!!.getJSONObject("speechSetup").getJSONObject("recognition").getString("state"))
        // Denying the microphone prompt rejects the readiness check with this hint.
        assertEquals("Allow microphone access in Android Settings, or type your message.", answered("deny", "perform", "action" to "checkSpeechReadiness").second)
        allowMicrophone(); perform("checkSpeechReadiness"); assertTrue(setup().getBoolean("ready"))
        // Marks offline English as not installed on the phone, so recognition turns to missing.
        phone.phone(JSONObject().put("phone", "english").put("installed", false)); perform("checkSpeechReadiness")
        assertEquals("missing", setup().getJSONObject("recognition").getString("state"))
    }

    @Test fun offlineEnglishIsDownloaded() {
        allowMicrophone(); perform("accountLegacy"); phone.phone(JSONObject().put("phone", "english").put("installed", false))
        // The download brings recognition back to ready.
        perform("downloadSpeechModel")
        assertEquals("ready", setup().getJSONObject("recognition").getString("state"))
    }

    @Test fun helpByVoiceWithTheMicrophoneLevel() {
        // Voice control asks for the microphone here; allow answers that prompt.
        session(); answered("allow", "perform", "action" to "enableVoiceControl", "name" to "Scorpio"); until { state().optBoolean("recording") }
        say("hey Scorpio, help"); until { state().getBoolean("voiceHelpOpen") }
        // At least one microphoneActivity event must report a level above zero while speech is
        // heard.
        assertTrue(out.any { it.startsWith("event microphoneActivity") && JSONObject(it.substringAfter("microphoneActivity ")).getDouble("level") > 0 })
    }

    @Test fun projectsChoicesMessagesAndMicrophoneOffByVoice() {
        voice()
        // beta has no session yet, so the only numbered choice is to create one.
        say("Scorpio, open project beta"); until { state().getString("voiceFeedback") == "Choose: 1, Create a session in beta. Say the number or cancel." }
        // "one" picks choice 1, which creates a second session and turns on its dictation.
        say("one"); until { state().getBoolean("sessionDictation") && state().getJSONArray("sessions").length() == 2 }
        say("Scorpio, tell the agent hello there"); until { messages("assistant") == listOf("You said: hello there (2 words).") }
        // The new session's preview is "New session", and the host is called "Dev computer" in the
        // Computer's pair answer.
        say("Scorpio, where am I"); until { state().getString("voiceFeedback") == "New session, on Dev computer." }
        say("Scorpio, microphone off"); until { !state().getBoolean("recording") }
    }

    @Test fun dictationHandsFreeAndPushToTalk() {
        // Hands-free mode sends the whole heard utterance as a user message.
        handsFree(); say("hello computer"); until { messages("user") == listOf("hello computer") }
        perform("startRecording"); until { state().getBoolean("capturing") }
        // The 2 s pump lets capture take in the speech before stopRecording sends it.
        say("push to talk"); phone.pump(2_000); perform("stopRecording")
        until { messages("user") == listOf("hello computer", "push to talk") }
    }

    @Test fun voiceHelpAndSessionListeningControls() {
        // With voice control off, pausing session dictation is rejected with the generic message.
        session(); rejects("Check failed.", "pauseSessionDictation")
        // Runs showVoiceHelp while the enable call is still open. The assertions below come only
        // after a second enable.
        allowMicrophone(); call("perform", "action" to "enableVoiceControl", "name" to "Scorpio") { perform("showVoiceHelp") }
        perform("enableVoiceControl", "name" to "Scorpio"); until { state().optBoolean("recording") }
        perform("showVoiceHelp"); assertTrue(state().getBoolean("voiceHelpOpen"))
        perform("hideVoiceHelp"); assertTrue(!state().getBoolean("voiceHelpOpen"))
        perform("resumeSessionDictation"); assertTrue(state().getBoolean("sessionDictation"))
        perform("pauseSessionDictation"); assertTrue(!state().getBoolean("sessionDictation"))
        perform("closeVoiceSession"); assertTrue(state().isNull("sessionId"))
    }

    @Test fun diagnosticsReachTheComputerUntilTurnedOff() {
        voice(); say("hey Scorpio, help"); until { state().getBoolean("voiceHelpOpen") }
        // The first help request leaves one voice diagnostic pending. The Computer's
        // voiceDiagnosticsAck returns its id and brings the count back to 0.
        until { out.any { it.contains("\"voiceDiagnosticsPending\":1") } && state().getInt("voiceDiagnosticsPending") == 0 }
        perform("setVoiceDiagnostics", "enabled" to false); perform("hideVoiceHelp")
        say("hey Scorpio, help"); until { state().getBoolean("voiceHelpOpen") }
        // With diagnostics off, the second help adds nothing pending.
        assertEquals(0, state().getInt("voiceDiagnosticsPending")); assertTrue(!state().getBoolean("voiceDiagnosticsEnabled"))
    }

    @Test fun silenceSeparatesUtterances() {
        // Replies come five seconds late, after the audio is heard.
        handsFree(delay = 5_000)
        phone.words.addAll(listOf("first part", "second part"))
        // Two queued words, one for each utterance, which the 1.5 s of silence splits apart.
        phone.hear(wav("first part")); phone.hear(silence(1.5)); phone.hear(wav("second part"))
        until { messages("user") == listOf("first part", "second part") }
    }

    @Test fun shortNoiseIsNotHandedOn() {
        handsFree()
        // Keeps the 44-byte WAV header plus 180 ms of audio, at 32 bytes per ms for 16 kHz 16-bit.
        // Shorter files stay whole.
        val word = wav("ah"); phone.hear(word.copyOf(word.size.coerceAtMost(44 + 32 * 180)))
        phone.pump(3_000); assertEquals(0, heard())
    }

    @Test fun microphoneIsIgnoredWhileThePhoneSpeaks() {
        // Host audio lasts 6 seconds, so the phone is still speaking when the WAV arrives.
        voice(hostSpeech = true); ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6_000, 0) }
        perform("sendText", "text" to "talk"); until { state().getBoolean("speaking") }
        // Heard stays 0 and capturing stays false, so the wake phrase is ignored while speaking.
        phone.hear(wav("hey Scorpio, help")); phone.pump(3_000)
        assertEquals(0, heard()); assertTrue(!state().getBoolean("capturing"))
    }

    @Test fun recognizerErrorsAndSilence() {
        handsFree()
        // SpeechRecognizer.ERROR_NETWORK is 2, the number in the expected status.
        phone.recognizerError = SpeechRecognizer.ERROR_NETWORK
        say("hello"); until { state().getString("status") == "Recognition failed (2). Try again." }
        phone.recognizerError = null; phone.words.clear()
        // With no words queued and no error set, the recognizer returns nothing, and the status
        // asks to try again.
        phone.hear(wav("hello")); until { state().getString("status") == "No speech detected. Try again." }
    }

    @Test fun sileroScoresSilenceAndSpeech() {
        // use closes the detector when the block ends.
        SileroVad(RuntimeEnvironment.getApplication()).use { vad ->
            assertTrue(vad.probability(FloatArray(512)) < 0.1f)
            val wav = wav("hello there, this is speech")
            // Skips the 44-byte header and reads little-endian 16-bit samples.
            val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Splits the audio into 512-sample frames scaled to about -1..1 by dividing by 32768.
            // At least one frame must score above 0.5.
            val best = (0 until samples.remaining() / 512).maxOf { frame -> vad.probability(FloatArray(512) { samples.get(frame * 512 + it) / 32768f }) }
            assertTrue(best > 0.5f)
        }
    }
}
