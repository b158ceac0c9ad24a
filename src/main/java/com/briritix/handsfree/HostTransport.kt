/*
 * Pairs the phone with a host computer over HTTP, then keeps one authenticated WebSocket to it and
 * reconnects with backoff. pair runs a health check and then a pairing POST on the short-timeout
 * client. connect stores the target in desired, and open builds the socket on the long-lived
 * client. The listener's message, failure and close callbacks post to the main thread and are
 * dropped unless their captured epoch still equals generation. Speech trace entries wait in
 * playbackEvents until reportSpeech sends them.
 */
package com.briritix.handsfree

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class HostTransport {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Redirects are not followed, so a 3xx reply reaches request as an unsuccessful response and
     * is reported with its HTTP code.
     */
    private val pairing = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .callTimeout(30, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Inherits the connect timeout and redirect policy but sets no call or read limit, since the
     * socket stays open; pings every 15 s detect a dead link instead.
     */
    private val client = pairing.newBuilder().callTimeout(0, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null
    /**
     * Origin and credential of the wanted connection; null stops open, pending retries and
     * foreground from reconnecting.
     */
    private var desired: Pair<String, String>? = null
    /**
     * Consecutive failed attempts since the last accepted hello; it picks "connecting" or
     * "reconnecting" and the backoff exponent.
     */
    private var attempts = 0
    // Bumped on every (re)connect or teardown so callbacks from stale sockets are ignored.
    private var generation = 0
    private var retry: Runnable? = null
    /**
     * Timeout armed by open and cancelled when a compatible hello arrives.
     */
    private var greeting: Runnable? = null
    private val playbackEvents = ArrayDeque<JSONObject>()
    private var lastPlaybackReport = 0L
    var connectionId = UUID.randomUUID().toString()
        private set
    var connected = false
        private set
    var onEvent: (JSONObject) -> Unit = {}
    var onState: (String, String?) -> Unit = { _, _ -> }

    /**
     * The trace is copied through a string round trip, so the puts below never modify the caller's
     * object.
     */
    fun recordSpeech(event: String, trace: JSONObject) {
        val entry = JSONObject(trace.toString()).put("event", "phone.speech.$event")
            .put("at", System.currentTimeMillis()).put("connectionId", connectionId)
        // Keeps at most 60 entries by dropping the oldest first.
        while (playbackEvents.size >= 60) playbackEvents.removeFirst()
        playbackEvents.addLast(entry)
    }

    fun reportSpeech(capabilities: List<String>) {
        // Sends only if the host advertised the capability, events are queued and at least 12 s
        // have passed since the last successful report. For example, a report at 100000 ms blocks
        // sending until 112000 ms. The buffer is cleared only when send returned true, so events
        // are kept if the send fails.
        if ("connectionDiagnostics.v1" in capabilities && playbackEvents.isNotEmpty() &&
            SystemClock.elapsedRealtime() - lastPlaybackReport >= 12_000 &&
            send(json("type" to "connectionDiagnostics", "events" to JSONArray(playbackEvents.toList())))
        ) {
            playbackEvents.clear(); lastPlaybackReport = SystemClock.elapsedRealtime()
        }
    }

    fun pair(
        origin: String,
        code: String,
        token: String?,
        userId: String?,
        done: (JSONObject?, String?) -> Unit,
    ) {
        request("$origin/health", null) { health, failure ->
            if (failure != null || health == null) {
                done(null, failure ?: "Computer did not respond.")
                return@request
            }
            if (!health.optBoolean("ok")) {
                done(null, "This address is not a Handsfree computer.")
                return@request
            }
            val accountRequired = health.optBoolean("accountRequired")
            // When the host requires an account, pairing needs a token, a user id, the expected
            // issuer and an HTTPS origin.
            if (accountRequired && (
                    token == null || userId == null ||
                        health.string("accountIssuer") != "https://issuer.example" ||
                        !origin.startsWith("https://")
                    )
            ) {
                done(null, "Use HTTPS and sign in with the same Handsfree account as your computer.")
                return@request
            }
            val body = json("code" to code, "deviceName" to "Handsfree Android").apply {
                if (accountRequired) put("accountToken", token)
            }
            // A credential is accepted only with protocol 2, a non-empty token and, for account
            // hosts, an accountId equal to userId. A 2xx reply that fails these checks has no
            // pairingFailure, so the generic message is used.
            request("$origin/pair", body) { credential, pairingFailure ->
                if (
                    credential != null && credential.optInt("protocolVersion") == 2 &&
                    credential.string("token") != null &&
                    (!accountRequired || credential.string("accountId") == userId)
                ) {
                    done(credential, null)
                } else {
                    done(
                        null,
                        pairingFailure ?: "Computer/account verification failed. Refresh the pairing code.",
                    )
                }
            }
        }
    }

    private fun request(url: String, body: JSONObject?, done: (JSONObject?, String?) -> Unit) {
        val builder = Request.Builder().url(url)
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        // OkHttp calls back on its own threads, so both outcomes are posted to the main handler.
        pairing.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                main.post { done(null, "Cannot reach your computer. Check its address, certificate, and private network.") }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { result ->
                    val body = runCatching { JSONObject(result.body.string()) }.getOrNull()
                    // A 2xx reply has no failure even without a body. Otherwise the server's error
                    // is used, or for example "Pairing failed (HTTP 404)." when none is given.
                    val failure = if (result.isSuccessful) null else body?.string("error")
                        ?: "Pairing failed (HTTP ${result.code})."
                    main.post { done(body, failure) }
                }
            }
        })
    }

    fun connect(origin: String, credential: String) {
        // Tears down any earlier socket first, so listeners see "disconnected" before
        // "connecting".
        disconnect()
        desired = origin to credential
        attempts = 0
        open()
    }

    private fun open() {
        val target = desired ?: return
        // Captured by the listener and the greeting timer to tell whether their socket is still
        // current.
        val epoch = ++generation
        socket?.cancel()
        connected = false
        // Cancels a pending backoff, so foreground can reconnect at once.
        retry?.let(main::removeCallbacks)
        greeting?.let(main::removeCallbacks)
        connectionId = UUID.randomUUID().toString()
        onState(if (attempts == 0) "connecting" else "reconnecting", null)
        // Only the origin's scheme, host and port are kept, because the path is replaced with /ws.
        val url = target.first.toHttpUrl().newBuilder().encodedPath("/ws").build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${target.second}")
            .header("X-Handsfree-Capabilities", "providers.v1,clientSpeech.v1,replyAudio.v1")
            .header("X-Handsfree-Protocol", "2")
            .header("X-Handsfree-Connection-ID", connectionId).build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post {
                    if (epoch != generation) return@post
                    // An oversized frame is treated as a transient failure and triggers a retry.
                    if (text.length > 16_777_216) return@post failed(epoch, "Computer sent an oversized response.")
                    // Frames that are not JSON are ignored.
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return@post
                    if (message.string("type") == "hello") {
                        val compatible = message.optInt("protocolVersion") == 2 &&
                            message.array("capabilities").strings().contains("clientSpeech.v1")
                        if (!compatible) {
                            // disconnect clears desired, so an incompatible host is not retried.
                            // Listeners get "disconnected" and then "error".
                            disconnect(); onState("error", "Update Handsfree on your computer to support on-device speech."); return@post
                        }
                        greeting?.let(main::removeCallbacks); greeting = null; connected = true; attempts = 0; onState("connected", null)
                    }
                    if (message.string("type") == "say") {
                        recordSpeech("received", ReplyAudio.trace(message)
                            .put("hasAudio", message.string("audio") != null)
                            .put("encodedBytes", message.string("audio")?.length ?: 0))
                    }
                    // Every parsed message, hello included, is passed on.
                    onEvent(message)
                }
            }

            override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                main.post {
                    // 401/403 means the credential was revoked, so stop retrying.
                    val rejected = response?.code in listOf(401, 403)
                    failed(epoch, if (rejected) "Device access was revoked. Pair this computer again."
                        else "Connection interrupted. Checking your computer…", rejected)
                }
            }

            // Answers the close handshake; the onClosed that follows schedules the reconnect.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { main.post { failed(epoch, "Computer disconnected.") } }
        })
        // If no hello arrives within 25 s, this socket is failed and retried.
        Runnable { failed(epoch, "Computer did not complete its greeting in time.") }.also { greeting = it; main.postDelayed(it, 25_000) }
    }

    /**
     * Bumping generation here means later callbacks from the same socket, such as onClosed after
     * onFailure, are ignored. The delay is 1000 ms shifted left by attempts, capped at five shifts
     * and 30 s: attempts 0 gives 1 s, 3 gives 8 s, and 5 gives 32 s, which is cut to 30 s.
     */
    private fun failed(epoch: Int, reason: String, permanent: Boolean = false) {
        if (epoch != generation || desired == null) return
        generation++; connected = false; greeting?.let(main::removeCallbacks); greeting = null
        socket?.cancel(); socket = null; onState(if (permanent) "error" else "reconnecting", reason)
        if (permanent) { desired = null; return }
        // Exponential backoff: 1s, 2s, 4s ... capped at 30s.
        val delay = (1000L shl attempts.coerceAtMost(5)).coerceAtMost(30_000L); attempts++
        retry = Runnable { if (desired != null) open() }.also { main.postDelayed(it, delay) }
    }

    fun foreground() {
        // Reopens only when a target exists and no hello has been accepted yet.
        if (desired != null && !connected) open()
    }

    /**
     * Returns false unless connected and the socket accepted the frame.
     */
    fun send(event: JSONObject) = connected && socket?.send(event.toString()) == true

    fun disconnect() {
        // Bumping generation drops any callbacks already posted by the old socket. The diagnostic
        // buffer is discarded as well.
        generation++
        playbackEvents.clear(); desired = null; connected = false; retry?.let(main::removeCallbacks); retry = null; greeting?.let(main::removeCallbacks); greeting = null
        socket?.cancel(); socket = null; onState("disconnected", null)
    }
}
