/*
 * Runs pairing, connection and session traffic against a Computer that answers each user message
 * after a delay. It first sends a tool line such as "Counted 2 words", then an assistant reply
 * "You said: ... (2 words).". Tests build on PluginTest's computer, connected and session helpers.
 * They poll state() with until, because replies come in on the server's threads. Speech checks
 * read Robolectric's last TextToSpeech instance and the diagnostics the Computer collects from
 * connectionDiagnostics messages.
 */
package com.briritix.handsfree

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

class ComputerTest : PluginTest() {
    /**
     * The texts given to the most recent TextToSpeech, in speaking order. A replay adds a second
     * entry.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test fun pairingErrors() {
        // accountLegacy comes before any pair action, the same order connected() uses.
        val computer = computer(); perform("accountLegacy")
        val url = "http://localhost:${computer.port}"
        // A code of only whitespace counts as no code.
        rejects("Enter the pairing code.", "pair", "url" to url, "code" to " ")
        rejects("A trusted HTTPS connection is required.", "pair", "url" to "http://example.invalid:8080", "code" to "1")
        // The Computer answers 403 with this text for any code but the 123456 it was built with.
        rejects("Wrong pairing code. Check the code on your computer.", "pair", "url" to url, "code" to "654321")
        // A plain MockWebServer whose one queued answer has ok false, so the address is not taken
        // for a Handsfree computer.
        val web = MockWebServer().apply { enqueue(MockResponse.Builder().body("{\"ok\":false}").build()); start() }
        rejects("This address is not a Handsfree computer.", "pair", "url" to "http://localhost:${web.port}", "code" to "1")
        // Starts a pair without waiting for its answer, so the next pair call finds it still
        // running.
        phone.call(json("method" to "perform", "action" to "pair", "url" to url, "code" to "123456"))
        rejects("Pairing is already in progress.", "pair", "url" to url, "code" to "123456")
    }

    @Test fun connectDisconnectAndForget() {
        connected(); val host = state().getString("hostId")
        perform("disconnect"); assertEquals("disconnected", state().getString("connection"))
        // Reconnects by the hostId read from the snapshot before disconnecting.
        perform("connect", "hostId" to host); until { state().getString("connection") == "connected" }
        perform("forgetHost", "hostId" to host)
        // Forgetting removes the only host, so a connect to the same id is then rejected.
        assertEquals(0, state().getJSONArray("hosts").length()); rejects("Pair that computer again.", "connect", "hostId" to host)
    }

    @Test fun reconnectsAfterARestartAndStopsWhenRevoked() {
        // connected() returns the Computer, whose port is reused below so the phone finds the new
        // server at the paired address.
        val port = connected().port; computer!!.close()
        until { state().getString("connection") == "reconnecting" }
        computer(port = port); until { state().getString("connection") == "connected" }
        // revoke adds every connected token to the revoked set and closes the sockets with 1008.
        // After that the phone ends in error rather than reconnecting.
        computer!!.revoke()
        until { state().getString("connection") == "error" }
        assertEquals("Device access was revoked. Pair this computer again.", state().getString("connectionError"))
    }

    @Test fun sessionIsCreatedAndReopenedAfterAReconnect() {
        session(); val id = state().getString("sessionId")
        // The cwd comes from project-alpha in the Computer's fixed project list.
        assertEquals("/home/dev/alpha", state().getJSONArray("sessions").getJSONObject(0).getString("cwd"))
        perform("sendText", "text" to "read this back"); until { messages("assistant").size == 1 }
        perform("disconnect"); perform("connect", "hostId" to state().getString("hostId"))
        // After the reconnect the same session id comes back and becomes ready again.
        until { state().optBoolean("sessionReady") }; assertEquals(id, state().getString("sessionId"))
        until { messages("assistant").isNotEmpty() }
        // History keeps event order: user, tool, assistant. "read this back" splits into 3 words,
        // giving "Counted 3 words".
        assertEquals(listOf("read this back", "Counted 3 words", "You said: read this back (3 words)."), state().getJSONArray("messages").objects().map { it.getString("text") })
        // Selecting an unknown id leaves no ready session, so sendText is rejected. The Computer's
        // error reply then shows as an error-role message.
        perform("selectSession", "id" to "missing"); rejects("Wait for the computer to open your session.", "sendText", "text" to "x")
        until { messages("error") == listOf("That session or project is not on this computer.") }
    }

    @Test fun messagesAreAcknowledgedAndAnswered() {
        // A 500 ms delay per reply. Whether the Computer acks each message as running or queued,
        // the phone shows it as accepted.
        session(delay = 500)
        perform("sendText", "text" to "hello there"); perform("sendText", "text" to "and again")
        until { messages("assistant").size == 2 }
        assertEquals(listOf("You said: hello there (2 words).", "You said: and again (2 words)."), messages("assistant"))
        assertEquals(listOf("Counted 2 words", "Counted 2 words"), messages("tool"))
        assertEquals(listOf("accepted", "accepted"), state().getJSONArray("messages").objects().filter { it.getString("role") == "user" }.map { it.getString("delivery") })
        // Blank text is rejected with the length message.
        rejects("Enter a message of up to 32,000 characters.", "sendText", "text" to "  ")
    }

    /** A computer that never acknowledges: the message turns uncertain and is sent again. */
    @Test fun unacknowledgedMessagesAreResent() {
        // A thread-safe list, because onMessage runs on the server's threads while the test thread
        // counts entries.
        val received = CopyOnWriteArrayList<String>()
        // This server pairs any code, sends hello, and confirms any session request, but never
        // sends an ack or a reply.
        val silent = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
                "/health" -> MockResponse.Builder().body("{\"ok\":true}").build()
                "/pair" -> MockResponse.Builder().body("{\"protocolVersion\":2,\"token\":\"t\"}").build()
                else -> MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("{\"type\":\"hello\",\"protocolVersion\":2,\"capabilities\":[\"clientSpeech.v1\"]}") }
                    // Matches any message containing the quoted word session, such as a session
                    // request.
                    override fun onMessage(webSocket: WebSocket, text: String) { received += text; if ("\"session\"" in text) webSocket.send("{\"type\":\"sessionSelected\",\"sessionId\":\"s\"}") }
                }).build()
            }
        }; start() }
        perform("accountLegacy"); perform("pair", "url" to "http://localhost:${silent.port}", "code" to "1")
        until { state().getString("connection") == "connected" }
        perform("selectSession", "id" to "s"); until { state().optBoolean("sessionReady") }
        // Advances the main looper's clock by ten seconds, so the phone's timers, not wall time,
        // decide when the message counts as unacknowledged.
        perform("sendText", "text" to "hello"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Two user messages must arrive: the first send and the resend.
        until { received.count { "\"user\"" in it } == 2 }
        assertEquals("unknown", state().getJSONArray("messages").getJSONObject(0).getString("delivery"))
        assertTrue(state().getBoolean("deliveryUncertain"))
    }

    @Test fun repliesAreSpokenReplayedAndStopped() {
        session(); perform("sendText", "text" to "hi")
        // A one-word message gets the singular "word", as the Computer counts it.
        until { spoken().contains("You said: hi (1 word).") }
        // replay speaks the reply again, adding a second entry.
        perform("replay"); until { spoken().size == 2 }
        // stopSpeaking clears speaking at once, so no until is needed.
        perform("stopSpeaking"); assertEquals(false, state().getBoolean("speaking"))
    }

    /** Host audio plays, or falls back to the device voice; the playback is reported to the computer. */
    @Test fun hostAudioWithFallbackIsReported() {
        // With hostSpeech the Computer sends a say event per sentence, carrying base64 audio after
        // the assistant event.
        val computer = session(hostSpeech = true); perform("sendText", "text" to "hi")
        until { state().optBoolean("speaking") }; until { !state().optBoolean("speaking") }
        // With no media info, Robolectric's MediaPlayer cannot play the host audio, so the next
        // reply must use the device voice.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        perform("sendText", "text" to "again"); until { spoken().contains("You said: again (1 word).") }
        // Moves the main looper's clock 13 seconds on, so time-based steps on the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        until { computer.diagnostics.any { it.getString("event") == "phone.speech.fallback" } }
        val playing = computer.diagnostics.filter { it.getString("event") == "phone.speech.playing" }.map { it.getString("backend") }
        // Reports in order: the host for the first reply, the device for the second.
        assertEquals(listOf("host", "device"), playing)
    }

    @Test fun interruptStopsTheAgent() {
        // A 3 s delay keeps the job busy long enough to interrupt.
        session(delay = 3_000); perform("sendText", "text" to "long job")
        until { state().getBoolean("busy") }
        perform("interrupt"); until { !state().getBoolean("busy") }
        // Interrupt cancels the scheduled reply, so no assistant message appears even 500 ms
        // later.
        phone.pump(500); assertEquals(listOf<String>(), messages("assistant"))
    }

    @Test fun queuedJobsAndSessionsAreRemoved() {
        // The second message arrives while the first runs, so the Computer queues it.
        session(delay = 3_000); perform("sendText", "text" to "first"); perform("sendText", "text" to "second")
        until { state().getJSONArray("queue").length() == 1 }
        // Removes the queued job by the jobId shown in the snapshot.
        perform("unqueue", "jobId" to state().getJSONArray("queue").getJSONObject(0).getString("jobId"))
        until { state().getJSONArray("queue").length() == 0 }
        // Deleting is refused while the first job still runs.
        rejects("Stop active and queued work before deleting this session.", "deleteSession", "id" to state().getString("sessionId"))
        perform("interrupt"); until { !state().getBoolean("busy") }
        perform("deleteSession", "id" to state().getString("sessionId"))
        // Deleting the open session also clears sessionId in the snapshot.
        until { state().getJSONArray("sessions").length() == 0 && state().isNull("sessionId") }
    }
}
