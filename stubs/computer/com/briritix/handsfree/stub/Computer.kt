// Stands in for the computer side that the phone pairs with: GET /health, POST /pair and the session
// protocol on a WebSocket at /ws, on loopback. The coding agent is not rebuilt: an echo agent answers.
package com.briritix.handsfree.stub

import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** The certificate that the stand-ins serve, for localhost and issuer.example; runs trust it as their trust store. */
object Tls {
    fun context(): SSLContext = SSLContext.getInstance("TLS").apply {
        val store = KeyStore.getInstance("PKCS12").apply { java.io.File("stubs/standin.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }.keyManagers, null, null)
    }
}

/** A JSON answer of both stand-ins. */
fun json(code: Int, body: JSONObject) = MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body.toString()).build()

class Computer(
    private val code: String,
    private val delayMs: Long = 300,
    private val hostSpeech: Boolean = false,
    /** Account mode: pairing takes only this issuer's access tokens, and the computer serves HTTPS. */
    private val issuer: Issuer? = null,
    private val log: (String) -> Unit = ::println,
) : AutoCloseable {
    private class Session(val id: String, val project: JSONObject, val provider: String) {
        val events = mutableListOf<JSONObject>()
        val queue = ArrayDeque<JSONObject>()
        var running: JSONObject? = null
        var reply: Future<*>? = null
        var preview = "New session"
        var updatedAt = System.currentTimeMillis()
    }

    private val server = MockWebServer()
    /** Every message is handled on this one thread, and the agent's replies are scheduled on it. */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /** Each open phone connection with the token it connected with. */
    private val sockets = mutableMapOf<WebSocket, String>()
    private val revoked = mutableSetOf<String>()
    private val projects = listOf("alpha", "beta").map { JSONObject().put("id", "project-$it").put("name", it).put("cwd", "/home/dev/$it") }
    private val sessions = mutableListOf<Session>()
    private var counter = 0
    val diagnostics = mutableListOf<JSONObject>()
    val port get() = server.port

    fun start(port: Int) {
        if (issuer != null) server.useHttps(Tls.context().socketFactory)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = worker.submit<MockResponse> { handle(request) }.get()
        }
        server.start(port)
        log("computer: ${if (issuer != null) "https" else "http"}://localhost:$port pairing code $code")
    }

    /** A token names its account and is signed with the pairing code, so it outlives a restart of this stand-in. */
    private fun sign(value: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(code.toByteArray(), "HmacSHA256")) }.doFinal(value.toByteArray()))

    private fun valid(token: String) = token !in revoked && token.substringBeforeLast('.').let { sign(it) == token.substringAfterLast('.') }

    private fun handle(request: RecordedRequest): MockResponse {
        log("computer: ${request.method} ${request.url.encodedPath}")
        return when (request.url.encodedPath) {
            "/health" -> json(200, JSONObject().put("ok", true).put("accountRequired", issuer != null).put("accountIssuer", "https://issuer.example"))
            "/pair" -> {
                val body = runCatching { JSONObject(request.body?.utf8().orEmpty()) }.getOrDefault(JSONObject())
                val account = issuer?.userOf(body.optString("accountToken"))
                when {
                    body.optString("code") != code -> json(403, JSONObject().put("error", "Wrong pairing code. Check the code on your computer."))
                    issuer != null && account == null -> json(401, JSONObject().put("error", "Sign in with the same Handsfree account as your computer."))
                    else -> {
                        val id = "${account ?: "device"}.${UUID.randomUUID()}"
                        log("computer: paired ${body.optString("deviceName")}${account?.let { " for $it" } ?: ""}")
                        json(200, JSONObject().put("protocolVersion", 2).put("token", "$id.${sign(id)}").put("hostname", "Dev computer").put("accountId", account ?: JSONObject.NULL))
                    }
                }
            }
            "/ws" -> {
                val token = request.headers["Authorization"].orEmpty().removePrefix("Bearer ")
                if (!valid(token)) return json(401, JSONObject().put("error", "Unknown device."))
                MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) = worker.execute { opened(webSocket, token) }
                    override fun onMessage(webSocket: WebSocket, text: String) = worker.execute { received(webSocket, text) }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = worker.execute { sockets.remove(webSocket) }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = worker.execute { sockets.remove(webSocket) }
                }).build()
            }
            else -> json(404, JSONObject().put("error", "Not found."))
        }
    }

    private fun sessionList() = JSONArray(sessions.map {
        JSONObject().put("id", it.id).put("title", "${it.project.getString("name")}: ${it.preview}").put("preview", it.preview)
            .put("cwd", it.project.getString("cwd")).put("updatedAt", it.updatedAt).put("provider", JSONObject().put("instanceId", it.provider))
    })

    private fun opened(socket: WebSocket, token: String) {
        if (!valid(token)) { socket.close(1008, "revoked"); return }
        sockets[socket] = token; log("computer: phone connected")
        socket.send(JSONObject().put("type", "hello").put("protocolVersion", 2)
            .put("capabilities", JSONArray(listOf("clientSpeech.v1", "replyAudio.v1", "voiceDiagnostics.v1", "connectionDiagnostics.v1")))
            .put("sessions", sessionList()).put("projects", JSONArray(projects))
            .put("providers", JSONArray().put(JSONObject().put("instanceId", "echo").put("name", "Echo agent").put("state", "ready").put("capabilities", JSONObject().put("create", true))))
            .put("demo", false).toString())
    }

    private fun broadcast(message: JSONObject) = sockets.keys.forEach { it.send(message.toString()) }

    private fun queueChanged(session: Session) = emit(session, "queue", JSONObject().put("queued", JSONArray(session.queue.toList())))

    /** Appends a session event with the next eventId and sends it to every phone. */
    private fun emit(session: Session, type: String, event: JSONObject = JSONObject()) =
        event.put("type", type).put("sessionId", session.id).put("eventId", session.events.size + 1).also { session.events += it; broadcast(it) }

    private fun received(socket: WebSocket, text: String) {
        log("computer: got $text")
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        val session = sessions.firstOrNull { it.id == message.optString("sessionId", message.optString("id")) }
        when (message.optString("type")) {
            "session" -> {
                val requestId = message.opt("requestId")
                val selected = if (message.isNull("id")) {
                    val project = projects.firstOrNull { it.getString("id") == message.optString("projectId") }
                    project?.let { Session("session-${++counter}", it, message.optString("providerInstanceId", "echo")).also { created -> sessions.add(0, created) } }
                } else session
                if (selected == null) { socket.send(JSONObject().put("type", "error").put("requestId", requestId).put("text", "That session or project is not on this computer.").toString()); return }
                socket.send(JSONObject().put("type", "sessionSelected").put("requestId", requestId).put("sessionId", selected.id).put("cwd", selected.project.getString("cwd")).toString())
                if (message.isNull("id")) broadcast(JSONObject().put("type", "sessionsUpdated").put("sessions", sessionList()))
            }
            "resume" -> {
                val found = session ?: return
                val messages = found.events.filter { it.getString("type") in setOf("user", "assistant", "tool") }
                    .map { JSONObject().put("id", "event-${it.getInt("eventId")}").put("clientMessageId", it.opt("clientMessageId")).put("role", it.getString("type")).put("text", it.getString("text")) }
                socket.send(JSONObject().put("type", "history").put("sessionId", found.id).put("messages", JSONArray(messages))
                    .put("queued", JSONArray(found.queue.toList())).put("busy", found.running != null).put("latestEventId", found.events.size).toString())
            }
            "user" -> {
                if (session == null) { socket.send(JSONObject().put("type", "error").put("clientMessageId", message.opt("clientMessageId")).put("text", "Open a session first.").toString()); return }
                val job = JSONObject().put("jobId", "job-${++counter}").put("text", message.optString("text")).put("clientMessageId", message.optString("clientMessageId"))
                val queued = session.running != null
                socket.send(JSONObject().put("type", "ack").put("clientMessageId", job.getString("clientMessageId")).put("status", if (queued) "queued" else "running").toString())
                if (queued) { session.queue.addLast(job); queueChanged(session) } else run(session, job)
            }
            "interrupt" -> session?.takeIf { it.running != null }?.let { it.reply?.cancel(false); emit(it, "status", JSONObject().put("status", "idle").put("busy", false).put("text", "Interrupted")); finished(it) }
            "unqueue" -> session?.let { found -> if (found.queue.removeAll { it.getString("jobId") == message.optString("jobId") }) queueChanged(found) }
            "deleteSession" -> session?.let { found -> found.reply?.cancel(false); sessions.remove(found); broadcast(JSONObject().put("type", "sessionsUpdated").put("sessions", sessionList())) }
            "voiceDiagnostics" -> {
                val events = message.optJSONArray("events") ?: JSONArray()
                socket.send(JSONObject().put("type", "voiceDiagnosticsAck").put("ids", JSONArray((0 until events.length()).map { events.getJSONObject(it).optString("id") })).toString())
            }
            "connectionDiagnostics" -> message.optJSONArray("events")?.let { events -> (0 until events.length()).forEach { diagnostics += events.getJSONObject(it); log("computer: speech report ${events.getJSONObject(it)}") } }
        }
    }

    /** The echo agent: the user's words are recorded, then after the delay it says them back with a count of words. */
    private fun run(session: Session, job: JSONObject) {
        session.running = job; session.preview = job.getString("text").take(60); session.updatedAt = System.currentTimeMillis()
        val user = emit(session, "user", JSONObject().put("text", job.getString("text")).put("clientMessageId", job.getString("clientMessageId")).put("jobId", job.getString("jobId")))
        emit(session, "status", JSONObject().put("status", "busy").put("busy", true).put("text", "Working…"))
        session.reply = worker.schedule({
            val words = job.getString("text").trim().split(Regex("\\s+")).size.let { "$it ${if (it == 1) "word" else "words"}" }
            val reply = "You said: ${job.getString("text")} ($words)."
            val turn = "turn-${user.getInt("eventId")}"
            emit(session, "tool", JSONObject().put("text", "Counted $words"))
            emit(session, "assistant", JSONObject().put("text", reply).put("turnId", turn).put("replySpeech", if (hostSpeech) "host" else "device"))
            if (hostSpeech) reply.split(Regex("(?<=[.!?])\\s+")).forEachIndexed { seq, chunk ->
                emit(session, "say", JSONObject().put("turnId", turn).put("seq", seq).put("audioId", UUID.randomUUID().toString()).put("replySpeech", "host")
                    .put("text", chunk).put("audio", Base64.getEncoder().encodeToString(mp3(chunk))))
            }
            finished(session)
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun finished(session: Session) {
        session.running = null; session.reply = null
        emit(session, "result", JSONObject().put("busy", false))
        session.queue.removeFirstOrNull()?.let { queueChanged(session); run(session, it) }
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 26 ms each), about 60 ms of audio per character. */
    private fun mp3(text: String) = ByteArray(417 * maxOf(1, text.length * 60 / 26)).also { audio ->
        for (frame in audio.indices step 417) { audio[frame] = 0xFF.toByte(); audio[frame + 1] = 0xFB.toByte(); audio[frame + 2] = 0x90.toByte(); audio[frame + 3] = 0x64 }
    }

    /** Revokes the credential of every connected phone and drops its connection. */
    fun revoke() = worker.submit { log("computer: access revoked"); revoked += sockets.values; sockets.keys.forEach { it.close(1008, "revoked") }; sockets.clear() }.get()

    override fun close() { worker.submit { sockets.keys.forEach { it.close(1001, "going away") } }.get(); server.close(); worker.shutdownNow() }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val issuer = options["account"]?.let { Issuer(it).apply { start(options["issuer-port"]?.toInt() ?: 443) } }
    val computer = Computer(options["code"] ?: (100000..999999).random().toString(), options["delay"]?.toLong() ?: 300,
        options["host-speech"] == "true", issuer)
    computer.start(options["port"]?.toInt() ?: 8080)
    println("Type revoke to revoke paired phones, or quit.")
    generateSequence(::readLine).forEach { line -> if (line.trim() == "revoke") computer.revoke() else if (line.trim() == "quit") { computer.close(); issuer?.close(); return } }
}
