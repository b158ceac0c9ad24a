/*
 * Runs a hands-free voice client for an agent on a paired computer. It pairs with hosts and
 * connects to them, opens sessions, and sends typed or dictated messages. It also takes in session
 * events and speaks replies, either on the device or from audio the host supplies. The UI calls
 * perform with named actions and observes emit, which pushes a full JSON snapshot to each
 * observer. Callbacks from transport, capture, speaker and both transcribers write into the same
 * fields on the main looper. Epoch counters (accountEpoch, setupEpoch, recognitionEpoch) let late
 * asynchronous callbacks see that their work was cancelled.
 */
package com.briritix.handsfree

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.JSObject
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance is shared by the process, and it stores the application context instead of the
 * caller's context.
 */
class HandsfreeEngine private constructor(private val context: Context) {
    companion object {
        private var instance: HandsfreeEngine? = null
        fun shared(context: Context): HandsfreeEngine {
            // The first call creates the instance; later calls return it and ignore their context
            // argument.
            return instance ?: HandsfreeEngine(context.applicationContext).also { instance = it }
        }
    }

    /**
     * An outgoing user message that awaits the host's ack. created and sent are elapsedRealtime
     * milliseconds, and sent stays 0 until transport.send reports success. retry is set to false
     * by interrupt, which stops retryPending from resending the message while it stays pending.
     */
    private data class Command(val id: String, val host: String, val session: String, val text: String, val created: Long, var sent: Long = 0, var retry: Boolean = true)

    private val main = Handler(Looper.getMainLooper())
    /**
     * A monotonic clock used for retry windows, command windows and diagnostic throttling;
     * wall-clock time is used only for timestamps placed in JSON.
     */
    private fun now() = SystemClock.elapsedRealtime()

    /**
     * Holds the voiceDiagnostics flag, the assistant name and recovered session ids under
     * "session.<scope>.<hostId>".
     */
    private val prefs = context.getSharedPreferences("handsfree.settings", Context.MODE_PRIVATE)
    /**
     * The host list is a JSON array string stored in the vault per account scope; a missing or
     * unparseable value yields an empty array instead of throwing.
     */
    private fun hosts() = runCatching { JSONArray(vault.get("hosts.$scope") ?: "[]") }.getOrDefault(JSONArray())
    /**
     * Returns null when no host is selected or the selected id is no longer in the stored list.
     */
    private fun host() = hosts().objects().firstOrNull { it.string("id") == hostId }
    /**
     * Diagnostics default to on when the preference has never been written.
     */
    private fun automaticDiagnostics() = prefs.getBoolean("voiceDiagnostics", true)
    /**
     * The snapshot is rebuilt from live fields on each call, and the host list is re-read from the
     * vault each time. speechSetup.ready requires both checks to be ready with no check or
     * download running. pendingSendCount counts only commands for the current host and session.
     * deliveryUncertain is true once any message is marked unknown by retryPending or by a history
     * reload.
     */
    fun snapshot() = JSObject(json(
        "account" to account.snapshot(), "hosts" to hosts(), "hostId" to hostId, "sessionId" to sessionId, "connection" to connection, "connectionError" to connectionError,
        "sessions" to sessions, "projects" to projects, "providers" to providers, "capabilities" to JSONArray(capabilities), "messages" to JSONArray(messages), "queue" to queued,
        "handsFree" to handsFree, "recording" to recording, "capturing" to capturing, "speaking" to speaker.speaking, "busy" to busy, "demo" to demo,
        "permission" to if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) "granted" else "unknown",
        "sessionReady" to ready, "canManageProjects" to false, "status" to status, "transcribingCount" to transcribing,
        "pendingSendCount" to pending.count { it.value.host == hostId && it.value.session == sessionId }, "lastSentAt" to lastSent,
        "deliveryUncertain" to messages.any { it.string("delivery") == "unknown" }, "voiceControl" to voiceControl,
        "speechSetup" to json("checking" to speechChecking, "downloading" to speechDownloading,
            "ready" to (recognitionCheck.ready && speakingCheck.ready && !speechChecking && !speechDownloading),
            "recognition" to recognitionCheck.snapshot(), "speaking" to speakingCheck.snapshot()), "voiceStarting" to voiceStarting, "voiceControlError" to voiceError,
        "voiceHelpOpen" to voiceHelp, "sessionDictation" to dictation, "assistantName" to assistantName, "voiceFeedback" to voiceFeedback,
        "voiceOpening" to voiceOpening, "voiceScreen" to voiceScreen, "voiceNavigation" to voiceNavigation,
        "voiceDiagnosticsAutomatic" to automaticDiagnostics(), "voiceDiagnosticsEnabled" to (automaticDiagnostics() && hostId != null),
        "voiceDiagnosticsSupported" to capabilities.contains("voiceDiagnostics.v1"),
        "voiceDiagnosticsPending" to diagnostics.size, "voiceDiagnosticsDropped" to dropped)
        .toString())

    /**
     * Each observer receives every snapshot passed to emit.
     */
    val observers = mutableSetOf<(JSObject) -> Unit>()
    /**
     * Receives raw capture activity (level, speech flag, timestamp) wired in init; this runs
     * separately from the snapshot observers.
     */
    var onActivity: (JSObject) -> Unit = {}
    /**
     * Builds one snapshot and hands that same object to each observer, iterating over a copy so an
     * observer can add or remove observers during the callback.
     */
    fun emit() = snapshot().let { value -> observers.toList().forEach { it(value) } }

    /**
     * Reruns the speech readiness check on return to the foreground, unless the microphone or
     * speaker is busy, so the setup state shown reflects the device now.
     */
    fun foreground() {
        foreground = true
        transport.foreground()
        if (!recording && !speaker.speaking) checkSpeech()
        emit()
    }

    /**
     * Cancelling the check releases any waiting download or start callbacks, and pauseVoice turns
     * every voice mode off, so the user must start voice again after returning.
     */
    fun background() {
        foreground = false
        cancelSpeechCheck()
        pauseVoice()
        status = "Listening paused. Tap to start when you return."
        emit()
    }

    /**
     * Stops only the current utterance's recognition and capture, and leaves the voice mode flags
     * alone; pauseVoice builds on it to shut voice down fully.
     */
    private fun cancelRecognition() {
        // Bumping recognitionEpoch makes in-flight transcription results and a pending voice start
        // drop their callbacks, because both compare against the value they captured.
        recognitionEpoch++
        transcriber.cancel()
        // Cancelled transcriptions return before decrementing the counter because of the epoch
        // check, so the counter is cleared here.
        transcribing = 0
        capturing = false
        capture.discard()
        // The completion and the starting flag are cleared before it is invoked, so a caller that
        // restarts voice from inside it installs a fresh completion instead of having it wiped.
        // Passing null reports no error.
        val completion = voiceStartCompletion
        voiceStartCompletion = null
        voiceStarting = false
        completion?.invoke(null)
    }

    /**
     * Shuts voice down fully. It does what cancelRecognition does, then clears the voice modes,
     * the command window and any spoken choices, and stops capture and speech output. It is used
     * on backgrounding, disconnects, device errors and account changes.
     */
    private fun pauseVoice() {
        cancelRecognition()
        voiceControl = false
        voiceStarting = false
        dictation = false
        handsFree = false
        repliesEnabled = false
        commandUntil = 0
        choices = emptyList()
        capture.stop()
        speaker.stop()
    }

    /**
     * Returns to a state with no host selected. Incrementing accountEpoch makes an in-flight
     * pairing drop its result. Pending sends and diagnostics are cleared so nothing from the
     * previous account is sent again. Stored hosts are kept because vault keys are partitioned by
     * scope, which the account observer updates after this call.
     */
    private fun resetConnection() {
        accountEpoch++
        pairing = false
        pauseVoice()
        transport.disconnect()
        hostId = null
        sessionId = null
        desiredSession = null
        selectionRequest = null
        // Removes the 20-second open-confirmation timer so it cannot change status after the
        // reset.
        selectionDeadline?.let(main::removeCallbacks)
        voiceOpening = false
        ready = false
        sessions = JSONArray()
        projects = JSONArray()
        providers = JSONArray()
        messages.clear()
        queued = JSONArray()
        pending.clear()
        cursors.clear()
        seen.clear()
        lastSpeech = null
        speechTurn = null
        speechSequence = -1
        usesHostSpeech = false
        lastSent = null
        diagnostics.clear()
        dropped = 0
        busy = false
    }

    /**
     * The public entry point for an account boundary; it does the same work as resetConnection.
     */
    fun accountBoundary() = resetConnection()

    private fun requireConnection() {
        // error throws IllegalStateException; perform catches it and shows the message as status.
        if (!transport.connected) error("Connect to a computer first.")
    }

    private fun requireSession() {
        requireConnection()
        // ready becomes true only when the host confirms a session through sessionSelected.
        if (!ready || sessionId == null) error("Wait for the computer to open your session.")
    }

    /**
     * Dispatches one UI action. Synchronous branches end at emit and done(null). Branches that
     * return early hand done to asynchronous work: the speech check, the model download, voice
     * start and pairing. Any exception becomes the status and is passed to done.
     * checkSpeechReadiness is the only action allowed before sign-in; every other action needs a
     * signed-in or legacy account that is not busy.
     */
    fun perform(value: JSONObject, done: (String?) -> Unit) {
        try {
            val action = value.string("action") ?: error("Missing action.")
            if (action == "checkSpeechReadiness") { checkSpeech { done(null) }; return }
            if (account.busy || (account.userId == null && !account.legacy)) error("Sign in to Handsfree first.")
            when (action) {
                "setVoiceDiagnostics" -> {
                    // getBoolean throws when "enabled" is missing, and the error is reported
                    // through the catch. Either setting clears queued diagnostic events and the
                    // drop count.
                    prefs.edit().putBoolean("voiceDiagnostics", value.getBoolean("enabled")).apply()
                    diagnostics.clear()
                    dropped = 0
                }
                "pauseSessionDictation" -> if (voiceControl) execute(VoiceCommand("pause")) else error("Check failed.")
                "resumeSessionDictation" -> if (voiceControl) execute(VoiceCommand("resume")) else error("Check failed.")
                "closeVoiceSession" -> if (voiceControl) execute(VoiceCommand("close")) else error("Check failed.")
                "showVoiceHelp" -> { cancelRecognition(); dictation = false; voiceHelp = true; commandUntil = 0; if (!voiceControl) { capture.stop(); handsFree = false; speaker.stop() } }
                "hideVoiceHelp" -> voiceHelp = false
                "downloadSpeechModel" -> {
                    // A second download request made while one is running succeeds at once instead
                    // of starting another download.
                    if (speechDownloading) { done(null); return }
                    // pauseVoice runs first because checkSpeech skips its work while recording or
                    // speaking. The check then decides whether a download is needed: it is skipped
                    // if recognition is already ready or pending.
                    pauseVoice(); checkSpeech {
                        // Downloads run only in the foreground, so a check that finished after
                        // backgrounding answers the caller without downloading.
                        if (!foreground || recognitionCheck.ready || recognitionCheck.state == "pending") { done(null); return@checkSpeech }
                        speechDownloading = true; voiceError = null
                        // finish is guarded by completed, so done runs only once. Either
                        // cancelSpeechCheck calls it through downloadCompletion, or the download
                        // callback's re-check does.
                        val epoch = setupEpoch; var completed = false
                        fun finish() { if (!completed) { completed = true; done(null) } }
                        // downloadCompletion lets cancelSpeechCheck answer this caller if the app
                        // goes to the background mid-download.
                        downloadCompletion = ::finish; emit()
                        setupTranscriber.downloadEnglish { message ->
                            if (epoch != setupEpoch || !foreground) { finish(); return@downloadEnglish }
                            speechDownloading = false; downloadCompletion = null
                            // The downloader's message replaces the default text, and the state
                            // stays pending until the re-check reports the real result.
                            recognitionCheck = SpeechCheck("pending", message ?: "Download finished. Checking English…"); emit()
                            // The caller is answered only after the re-check has released its
                            // waiters.
                            checkSpeech(::finish)
                        }
                    }
                    return
                }
                "enableVoiceControl", "startRecording" -> { startVoice(value, done); return }
                "stopListening", "disableVoiceControl" -> { pauseVoice(); status = "Microphone off. Tap to start listening." }
                "setHandsFree" -> if (!value.optBoolean("enabled")) pauseVoice() else { startVoice(value, done); return }
                "stopRecording" -> if (voiceStarting) pauseVoice() else capture.finish()
                "selectSession" -> select(value)
                "replay" -> {
                    // Enabling replies here also lets later assistant events be spoken
                    // automatically.
                    requireSession(); repliesEnabled = true
                    // lastSpeech is used only when it belongs to the current host and session.
                    // Otherwise the latest assistant message is used, and nothing is spoken when
                    // neither exists.
                    val last = lastSpeech?.takeIf { it.first == hostId && it.second == sessionId }?.third
                        ?: messages.lastOrNull { it.string("role") == "assistant" }?.string("text")
                    last?.let { speaker.enqueue(it) }
                }
                "sendText" -> sendText(value.optString("text"))
                "stopSpeaking" -> stopSpeaking()
                "interrupt" -> {
                    // retry = false keeps this session's pending commands from being resent, but
                    // they stay pending so a late ack still marks them accepted. stopSpeaking
                    // discards the current turn so its remaining host audio is ignored.
                    requireSession(); pending.values.filter { it.host == hostId && it.session == sessionId }.forEach { it.retry = false }; cancelRecognition(); stopSpeaking()
                    transport.send(json("type" to "interrupt", "sessionId" to sessionId)); status = "Stopping agent…"
                }
                "deleteSession" -> {
                    requireConnection(); val id = value.getString("id")
                    // Deleting the open session requires it to be idle with an empty queue; other
                    // sessions can be deleted freely. check throws IllegalStateException with this
                    // message.
                    check(id != sessionId || (!busy && queued.length() == 0)) { "Stop active and queued work before deleting this session." }
                    transport.send(json("type" to "deleteSession", "id" to id))
                }
                "unqueue" -> { requireSession(); transport.send(json("type" to "unqueue", "jobId" to value.getString("jobId"), "sessionId" to sessionId)) }
                "pair" -> { pair(value, done); return }
                "connect" -> connect(value.getString("hostId"))
                "disconnect" -> { pauseVoice(); transport.disconnect() }
                "forgetHost" -> {
                    val id = value.getString("hostId")
                    // Forgetting the connected host also drops the open session and its messages;
                    // other hosts' in-memory state is kept.
                    if (hostId == id) { pauseVoice(); transport.disconnect(); hostId = null; sessionId = null; messages.clear() }
                    // The credential key is written with null, and the stored list is rewritten
                    // without the host.
                    vault.put("host.$scope.$id", null)
                    vault.put("hosts.$scope", JSONArray(hosts().objects().filterNot { it.string("id") == id }).toString())
                    // Pending messages addressed to the forgotten host are dropped.
                    pending.entries.removeAll { it.value.host == id }
                }
                else -> error("Unknown native action: $action")
            }
            // The shared success path for every synchronous action.
            emit(); done(null)
        } catch (failure: Exception) { status = failure.message ?: "Could not complete that action."; emit(); done(status) }
    }

    /**
     * Pairing is a chain of callbacks. Non-legacy accounts first fetch an access token, then the
     * transport exchanges the code for a host token. The host is then saved and connected. The
     * pairing flag rejects a second request, and the captured accountEpoch discards results that
     * arrive after an account change.
     */
    private fun pair(value: JSONObject, done: (String?) -> Unit) {
        if (pairing) error("Pairing is already in progress.")
        val origin = HostAddress.normalize(value.getString("url"))
        // A blank or whitespace-only code is rejected before any network call.
        val code = value.optString("code").trim().ifBlank { throw IllegalArgumentException("Enter the pairing code.") }
        // emit shows "Pairing…" before the asynchronous steps begin.
        pairing = true; val epoch = accountEpoch; status = "Pairing…"; emit()
        val begin: (String?) -> Unit = { access ->
            val userId = account.userId
            transport.pair(origin, code, access, userId) { response, error ->
            if (epoch != accountEpoch) { done("Account changed. Pair again."); return@pair }
            pairing = false
            try {
                // A reply is used only when no error was reported; a null reply with no error
                // becomes "Pairing failed.".
                val reply = response?.takeIf { error == null } ?: throw IllegalStateException(error ?: "Pairing failed.")
                val all = hosts().objects().toMutableList()
                // The normalized URL identifies the host. Re-pairing a stored URL reuses its id,
                // so the vault key and the recovered-session preference still apply. Example: for
                // stored [{id A, url U}], pairing U again keeps id A and replaces the entry, while
                // a new URL gets a random UUID.
                val existing = all.firstOrNull { it.string("url") == origin }?.getString("id") ?: UUID.randomUUID().toString()
                all.removeAll { it.string("url") == origin }
                // The name comes from the caller first, then the hostname in the reply, then the
                // default.
                all.add(json("id" to existing, "name" to (value.string("name") ?: reply.string("hostname") ?: "My computer"), "url" to origin))
                vault.put("host.$scope.$existing", reply.getString("token"))
                vault.put("hosts.$scope", JSONArray(all).toString())
                // The token and the list are written before connect, because connect reads both
                // back from the vault.
                connect(existing); done(null)
            } catch (failure: Exception) { status = failure.message ?: "Pairing failed."; emit(); done(status) }
        } }
        // When error is non-null, the let block yields Unit, so the elvis branch runs begin only
        // when there is no error.
        if (account.legacy) begin(null) else account.accessToken { token, error ->
            if (epoch != accountEpoch) { pairing = false; done("Account changed.") }
            else error?.let { pairing = false; done(it) } ?: begin(token)
        }
    }

    /**
     * Connecting needs both a stored host entry and its credential, and throws otherwise.
     * Switching to a different host clears per-host caches. Reconnecting to the same host keeps
     * messages, cursors and seen ids, so the resume request can continue after the last event.
     */
    private fun connect(id: String) {
        val selected = hosts().objects().firstOrNull { it.string("id") == id } ?: error("Pair that computer again.")
        val credential = vault.get("host.$scope.$id") ?: error("Pair that computer again to restore its credential.")
        // The message, cursor, dedupe and diagnostic caches belong to one host, so they are
        // cleared only when the host changes.
        pauseVoice(); if (hostId != id) { messages.clear(); cursors.clear(); seen.clear(); diagnostics.clear(); lastSpeech = null; lastSent = null }
        hostId = id
        // The last confirmed session for this host is requested again when hello arrives; ready
        // stays false until the host confirms it.
        val recovered = prefs.getString("session.$scope.$id", null)
        sessionId = recovered
        desiredSession = recovered
        ready = false
        // The stored URL is normalized again before it is passed to the transport.
        transport.connect(HostAddress.normalize(selected.getString("url")), credential)
        status = "Connecting to ${selected.optString("name")}…"; emit()
    }

    /**
     * Asks the host to open a session, or to create one when the id is null. The current session
     * view is cleared. A fresh requestId matches the host's reply, and fromVoice sets voiceOpening
     * so the arriving snapshot switches the voice screen to talk. A 20-second timer abandons an
     * open the host does not confirm.
     */
    private fun select(value: JSONObject, fromVoice: Boolean = false) {
        requireConnection(); cancelRecognition(); speaker.stop()
        // With voice control on, capture keeps running so commands are still heard; otherwise the
        // microphone stops.
        if (!voiceControl) { capture.stop(); handsFree = false }; dictation = false; voiceHelp = false; commandUntil = 0; choices = emptyList()
        // desiredSession can be null (a create request), and the request is then sent with a null
        // id.
        desiredSession = value.string("id"); sessionId = null; ready = false; messages.clear(); queued = JSONArray(); busy = false; lastSent = null; lastSpeech = null
        selectionRequest = UUID.randomUUID().toString(); voiceOpening = fromVoice
        val request = json("type" to "session", "id" to desiredSession, "requestId" to selectionRequest)
        // Optional creation parameters are copied only when the caller supplied them.
        listOf("cwd", "projectId", "providerInstanceId").forEach { key -> value.string(key)?.let { request.put(key, it) } }
        transport.send(request); status = "Opening session…"
        // The timer compares against this captured id, so it acts only if no newer selection
        // replaced it.
        val requested = selectionRequest
        selectionDeadline?.let(main::removeCallbacks)
        // Gives up on an unconfirmed open so the user does not create a duplicate session.
        val deadline = Runnable {
            // The timer fires if the session never became ready, or if it became ready but a voice
            // open never got its snapshot. Example: sessionSelected at 3 s sets ready, and the
            // snapshot at 4 s clears voiceOpening and removes this timer. If that snapshot never
            // arrives, the timer at 20 s resets the open.
            if (selectionRequest == requested && (!ready || voiceOpening)) {
                voiceOpening = false; selectionRequest = null; desiredSession = null; dictation = false
                status = "Opening was not confirmed. Check recent sessions before creating another."; emit()
            }
        }
        selectionDeadline = deadline; main.postDelayed(deadline, 20_000)
    }

    /**
     * Accepts 1 to 32,000 characters after trimming. The command is recorded in pending, and a
     * user message marked pending is added before transmitting, so an ack or a history reload can
     * find it by the same id. requireSession ensures sessionId is set.
     */
    private fun sendText(raw: String) {
        requireSession(); val text = raw.trim(); require(text.isNotEmpty() && text.length <= 32_000) { "Enter a message of up to 32,000 characters." }
        repliesEnabled = true; val id = UUID.randomUUID().toString(); val command = Command(id, hostId!!, sessionId!!, text, now())
        pending[id] = command; addMessage("user", text, id).put("delivery", "pending"); transmit(command)
        status = "Waiting for computer acknowledgment"
    }

    private fun transmit(command: Command) {
        // Only commands for the current host are sent. sent is updated only when transport.send
        // returns true, so a failed send is eligible again at the next heartbeat.
        if (command.host == hostId && transport.send(json("type" to "user", "text" to command.text, "clientMessageId" to command.id, "sessionId" to command.session)))
            command.sent = now()
    }

    // Marks slow acknowledgments as uncertain and resends unacknowledged messages for up to two minutes.
    private fun retryPending() {
        // Only commands for the current host and session are considered; others wait until that
        // session is open again.
        pending.values.forEach { command ->
            if (command.host != hostId || command.session != sessionId) return@forEach
            // After 8 s without an ack, the message shows delivery "unknown", which sets
            // deliveryUncertain.
            if (now() - command.created > 8_000) messages.firstOrNull { it.string("id") == command.id }?.put("delivery", "unknown")
            // Example with 5 s heartbeats: created and sent at 0. At 10 s, 10 − 0 ≥ 8, so the
            // command is resent and sent becomes 10. At 15 s the gap is only 5 s, so nothing is
            // sent. At 20 s it is resent again. Resends stop once 120 s have passed since
            // creation.
            if (ready && command.retry && now() - command.created <= 120_000 && now() - command.sent >= 8_000) transmit(command)
        }
        if (pending.isNotEmpty()) emit()
    }

    /**
     * Incremented by resetConnection so pairing callbacks can tell that the account changed under
     * them.
     */
    private var accountEpoch = 0

    /**
     * Stores the host list and per-host credentials, keyed by the current scope.
     */
    private val vault = CredentialVault(context)
    val account = NativeAccount(context, vault)
    /**
     * The live transcriber handles utterances and the setupTranscriber handles checks and
     * downloads, so cancelling one does not disturb the other.
     */
    private val transport = HostTransport(); private val speaker = DeviceSpeaker(context); private val transcriber = DeviceTranscriber(context); private val capture = VoiceCapture(context)
    /**
     * Both results must be ready before startVoice turns on listening.
     */
    private val setupTranscriber = DeviceTranscriber(context); private var recognitionCheck = SpeechCheck("unknown", "Check offline English before enabling Scorpio."); private var speakingCheck = SpeechCheck("unknown", "Check the offline speaking voice.")
    /**
     * setupWaiters collects callbacks waiting for the running check. scope is the user id,
     * "legacy" or "signed-out", and it partitions the vault and preference keys.
     */
    private val setupWaiters = mutableListOf<() -> Unit>(); private var scope = "signed-out"; private var connection = "disconnected"
    /**
     * messages holds at most 300 entries; addMessage and history reloads trim the oldest.
     */
    private var status = "Pair a computer to begin"; private var sessions = JSONArray(); private var projects = JSONArray(); private var providers = JSONArray(); private var messages = mutableListOf<JSONObject>(); private var queued = JSONArray()
    /**
     * assistantName falls back to the default when no name is stored, so the !! cannot fail.
     */
    private var capabilities: List<String> = listOf(); private var voiceFeedback = ""; private var voiceScreen = "home"; private var assistantName = prefs.getString("assistantName", "Scorpio")!!; private var connectionError: String? = null
    /**
     * speechSequence −1 means no host audio has played in the current turn. discardedTurns is
     * capped at 200 and seen at 1,000, with the oldest removed first. cursors maps a session to
     * its last event id for resume. choices holds up to three spoken options.
     */
    private var speechSequence = -1; private val discardedTurns = linkedSetOf<String>(); private val cursors = mutableMapOf<String, Any?>(); private val seen = linkedSetOf<String>(); private var choices = emptyList<Pair<String, VoiceCommand>>()
    /**
     * The diagnostics queue holds at most 200 events; dropped counts events evicted for size or
     * age.
     */
    private val diagnostics = ArrayDeque<JSONObject>(); private var dropped = 0; private var lastDiagnosticSent = 0L
    /**
     * While now() is below commandUntil, the parser is told a command window is open and spoken
     * choices are accepted; 0 closes the window.
     */
    private var desiredSession: String? = null; private var selectionRequest: String? = null; private var selectionDeadline: Runnable? = null; private var commandUntil = 0L

    /**
     * Incrementing setupEpoch makes pending check callbacks ignore their results. The download
     * completion and the waiters are cleared before they are invoked, so callbacks that start a
     * new check are not wiped.
     */
    private fun cancelSpeechCheck() {
        setupEpoch++
        setupTranscriber.cancel()
        speechChecking = false
        speechDownloading = false
        val download = downloadCompletion
        downloadCompletion = null
        download?.invoke()
        val callbacks = setupWaiters.toList()
        setupWaiters.clear()
        callbacks.forEach { it() }
    }

    /**
     * Runs the recognition and speaking checks together. remaining counts down from 2, and callers
     * that arrive while a check or download runs join setupWaiters and are released together. When
     * backgrounded, recording or speaking, done is called at once and nothing is checked.
     */
    private fun checkSpeech(done: () -> Unit = {}) {
        if (!foreground || recording || speaker.speaking) { done(); return }
        setupWaiters.add(done); if (speechChecking || speechDownloading) return; speechChecking = true; voiceError = null
        // The old setup transcription is cancelled, and the new epoch makes any late result from
        // it ignored.
        val epoch = ++setupEpoch; setupTranscriber.cancel(); var remaining = 2
        fun finish() {
            // The first completed check only emits progress. The second clears checking, copies
            // the detected language to the live transcriber when recognition is ready, and
            // releases the waiters after emitting.
            if (epoch != setupEpoch) return; if (--remaining != 0) { emit(); return }; speechChecking = false
            if (recognitionCheck.ready) transcriber.language = setupTranscriber.language
            val callbacks = setupWaiters.toList(); setupWaiters.clear(); emit(); callbacks.forEach { it() }
        }
        recognitionCheck = SpeechCheck("checking", "Checking English recognition…")
        speakingCheck = SpeechCheck("checking", "Checking offline speaking voice…"); emit()
        // Without microphone permission, recognition is not checked. finish runs immediately,
        // which counts as one of the two results.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { recognitionCheck = SpeechCheck("permission", "Tap Check voice setup and allow microphone access. The check does not record you."); finish() }
        else setupTranscriber.checkEnglish { if (epoch == setupEpoch) { recognitionCheck = it; finish() } }
        speaker.refresh { if (epoch == setupEpoch) { speakingCheck = if (it == null) SpeechCheck("ready", "Offline English speaking voice is ready.") else SpeechCheck("missing", it); finish() } }
    }

    /**
     * enableVoiceControl turns on command mode and needs only a connection. startRecording and
     * setHandsFree start dictation and need an open session. The assistant name must be 2 to 24
     * characters and normalize to one word, and it is saved. A failed require throws
     * IllegalArgumentException, which perform reports.
     */
    private fun startVoice(value: JSONObject, done: (String?) -> Unit) {
        if (!foreground) error("Open Handsfree to start listening."); requireConnection(); val command = value.string("action") == "enableVoiceControl"; if (!command) requireSession()
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) error("Allow microphone access in Android Settings.")
        // A start request made while another is running succeeds at once; the first request's done
        // answers when its check ends.
        if (voiceStarting) { done(null); return }; if (command) { val name = value.string("name") ?: assistantName; require(name.length in 2..24 && VoiceCommandParser.normalize(name).split(' ').size == 1); assistantName = name; prefs.edit().putString("assistantName", name).apply() }
        // voiceStartCompletion lets cancelRecognition answer the caller with null if voice is
        // paused during the check. The recognitionEpoch captured here then stops this callback from
        // acting a second time.
        pauseVoice(); voiceStarting = true; voiceError = null; voiceStartCompletion = done; val epoch = recognitionEpoch; emit(); checkSpeech {
            // An epoch change means cancelRecognition has already answered done, so the callback
            // stops here.
            if (epoch != recognitionEpoch || !foreground) return@checkSpeech; voiceStartCompletion = null; voiceStarting = false
            // enableVoiceControl sets voice control and hands-free. startRecording sets dictation
            // with hands-free off. setHandsFree sets dictation with hands-free on. If setup is
            // incomplete, done still receives null and the status explains why.
            if (recognitionCheck.ready && speakingCheck.ready) { voiceControl = command; dictation = !command; handsFree = value.string("action") != "startRecording"; repliesEnabled = true; status = if (command) "Voice commands on" else "Listening"; capture.start(value.string("action") == "startRecording"); emit(); done(null) }
            else { status = "Finish voice setup before starting Scorpio."; voiceError = null; emit(); done(null) }
        }
    }

    /**
     * Handles each utterance from capture. Host, session and epoch are captured, and a result is
     * dropped if any of them changed. An empty transcript reports no speech. With voice control
     * on, the text goes to routeVoice. A recognized command while a name is saved is blocked with
     * feedback. Anything else is sent as a message.
     */
    private fun recognize(pcm: ByteArray) {
        if (!foreground || !transport.connected || (!voiceControl && !ready)) return
        // transcribing counts transcriptions still in flight.
        val epoch = recognitionEpoch; val host = hostId; val session = sessionId; val started = now(); transcribing++; capturing = false; status = "Transcribing on your phone…"; emit()
        transcriber.transcribe(pcm) { result ->
            if (epoch != recognitionEpoch || host != hostId || session != sessionId || !foreground) return@transcribe
            // The outcome stays "recognition_error" when the transcription failed or parsing
            // threw.
            transcribing = max(0, transcribing - 1); var parsed: VoiceCommand? = null; var outcome = "recognition_error"; val text = result.getOrNull().orEmpty().trim()
            try {
                // getOrThrow rethrows a transcription failure into the catch, where its message
                // becomes the status.
                result.getOrThrow(); parsed = VoiceCommandParser.parse(text, assistantName, commandUntil > now())
                if (text.isEmpty()) status = "No speech detected. Try again."
                else if (voiceControl) { routeVoice(text, parsed); outcome = if (parsed != null) "handled_locally" else if (dictation) "dictation_submitted" else "ignored_while_paused" }
                else if (prefs.contains("assistantName") && parsed != null) { feedback("Tap the Scorpio switch to enable app commands."); outcome = "blocked" }
                else { sendText(text); outcome = "dictation_submitted" }
            } catch (failure: Exception) { status = failure.message ?: "Recognition failed." }
            // An event is recorded only when diagnostics are on and the same non-null host is
            // still selected.
            if (automaticDiagnostics() && host == hostId && host != null) {
                // audioDurationMs is the byte count divided by 32; for example, 64,000 bytes gives
                // 2,000. The heard and normalized texts are cut to 2,000 characters.
                diagnostics.addLast(json("id" to UUID.randomUUID().toString(), "utteranceId" to UUID.randomUUID().toString(), "at" to System.currentTimeMillis(), "heard" to text.take(2000), "normalized" to VoiceCommandParser.normalize(text).take(2000), "action" to (parsed?.kind ?: "dictation"), "phase" to "routing", "outcome" to outcome, "parserVersion" to "1", "appVersion" to "1.0", "build" to "3", "audioDurationMs" to pcm.size / 32.0, "recognitionMs" to now() - started, "voiceControl" to voiceControl, "sessionDictation" to dictation, "sessionReady" to ready, "connectionId" to transport.connectionId))
                // Past 200 queued events, the oldest is evicted and counted as dropped. The flush
                // that follows is throttled.
                if (diagnostics.size > 200) { diagnostics.removeFirst(); dropped++ }; flushDiagnostics()
            }
            emit()
        }
    }

    private fun flushDiagnostics() {
        // Sends only with diagnostics on, a connection, host support for voiceDiagnostics.v1, and
        // at least 5 s since the last send.
        if (!automaticDiagnostics() || !transport.connected || !capabilities.contains("voiceDiagnostics.v1") || now() - lastDiagnosticSent < 5000) return
        // Events older than 24 hours of wall time are removed and added to dropped.
        val before = diagnostics.size; diagnostics.removeAll { System.currentTimeMillis() - it.optLong("at") > 86_400_000L }; dropped += before - diagnostics.size
        // At most the oldest 20 events go out per call. They stay queued until voiceDiagnosticsAck
        // removes them by id, so unacknowledged events are sent again at a later flush.
        if (diagnostics.isEmpty()) return; lastDiagnosticSent = now(); transport.send(json("type" to "voiceDiagnostics", "events" to JSONArray(diagnostics.take(20))))
    }

    /**
     * Replaces any speech in progress with the feedback, which is spoken only in the foreground.
     */
    private fun feedback(text: String) { voiceFeedback = text; status = text; speaker.stop(); if (foreground) speaker.enqueue(text) }
    private fun routeVoice(text: String, parsed: VoiceCommand?) {
        // While a choice window is open, a number word or a label matching a choice selects it,
        // and the choice runs instead of parsed handling.
        if (commandUntil > now() && choices.isNotEmpty()) {
            val normalized = VoiceCommandParser.normalize(text)
            // indexOfFirst yields −1 when nothing matches. Example: with two choices, "third"
            // gives 2, which is outside the indices, so routing falls through.
            val selected = when (normalized) {
                "1", "one", "first", "the first one" -> 0
                "2", "two", "second", "the second one" -> 1
                "3", "three", "third", "the third one" -> 2
                else -> choices.indexOfFirst { VoiceCommandParser.key(it.first) == VoiceCommandParser.key(text) }
            }
            if (selected in choices.indices) { val command = choices[selected].second; choices = emptyList(); commandUntil = 0; execute(command); return }
        }
        // Running a parsed command closes any open choice window.
        if (parsed != null) { choices = emptyList(); commandUntil = 0; execute(parsed) }
        else if (dictation && !voiceOpening) { stopSpeaking(); sendText(text) }
    }

    /**
     * Runs one voice command. Errors thrown here reach the caller's catch in recognize or perform.
     */
    private fun execute(command: VoiceCommand) {
        // activate opens a 12-second command window. openSession searches sessions in the current
        // session's cwd, or all sessions when none is open. openProject and create match project
        // names by key. A single match runs directly, and anything else goes to choose; for
        // projects, an empty match offers every project.
        when (command.kind) {
            "activate" -> { cancelRecognition(); dictation = false; commandUntil = now() + 12_000; feedback("Yes?") }
            "cancel" -> { commandUntil = 0; choices = emptyList(); feedback("Cancelled. Say start listening to resume this session.") }
            "help" -> { cancelRecognition(); dictation = false; voiceHelp = true; feedback("Commands are on screen. Session listening is paused. Voice commands are still on.") }
            "stopSpeaking" -> perform(json("action" to "stopSpeaking")) { it?.let(::feedback) }
            "stopAgent" -> perform(json("action" to "interrupt")) { it?.let(::feedback) }
            "replay" -> perform(json("action" to "replay")) { it?.let(::feedback) }
            "microphoneOff" -> { pauseVoice(); feedback("Microphone off. Tap to enable voice control.") }
            "pause" -> { cancelRecognition(); dictation = false; feedback("Session listening paused. Voice commands are still on.") }
            "resume" -> { requireSession(); cancelRecognition(); dictation = true; voiceScreen = "talk"; voiceNavigation++; feedback("Listening to this session.") }
            "close" -> { cancelRecognition(); selectionRequest = null; desiredSession = null; ready = false; sessionId = null; dictation = false; voiceOpening = false; prefs.edit().remove("session.$scope.$hostId").apply(); messages.clear(); queued = JSONArray(); busy = false; lastSpeech = null; lastSent = null; voiceScreen = "home"; voiceNavigation++; feedback("Session closed. Voice commands are on.") }
            "tell" -> { if (!dictation || voiceOpening) error("Start session listening before sending a message."); sendText(command.argument) }
            "selectSession" -> select(json("id" to command.argument), true)
            "location" -> feedback(sessionId?.let { current -> "${sessions.objects().firstOrNull { it.string("id") == current }?.optString("preview", "Current session")}, on ${host()?.optString("name")}." } ?: "Home, on ${host()?.optString("name")}.")
            "openSession" -> { val cwd = sessions.objects().firstOrNull { it.string("id") == sessionId }?.string("cwd"); val matches = sessions.objects().filter { session -> cwd == null || session.string("cwd") == cwd }.filter { VoiceCommandParser.normalize(it.optString("title") + " " + it.optString("preview")).contains(VoiceCommandParser.normalize(command.argument)) }; if (matches.size == 1) execute(VoiceCommand("selectSession", matches[0].getString("id"))) else choose(matches.map { it.optString("title", it.optString("preview")) to VoiceCommand("selectSession", it.getString("id")) }) }
            "openProject", "create" -> { val matches = projects.objects().filter { VoiceCommandParser.key(it.optString("name")) == VoiceCommandParser.key(command.argument) }; if (matches.size == 1) execute(VoiceCommand(if (command.kind == "create") "selectCreateProject" else "selectProject", matches[0].getString("id"))) else choose(matches.ifEmpty { projects.objects() }.map { item -> item.optString("name") to VoiceCommand(if (command.kind == "create") "selectCreateProject" else "selectProject", item.getString("id")) }) }
            "selectProject" -> { val project = projects.objects().firstOrNull { it.string("id") == command.argument } ?: error("Project is no longer available."); val existing = sessions.objects().filter { it.string("cwd") == project.string("cwd") }.maxByOrNull { it.optString("updatedAt") }; if (existing != null) select(json("id" to existing.getString("id")), true) else choose(listOf("Create a session in ${project.optString("name")}" to VoiceCommand("selectCreateProject", command.argument))) }
            "selectCreateProject" -> {
                // The project must still be in the last list the host sent.
                val project = projects.objects().firstOrNull { it.string("id") == command.argument } ?: error("Project is no longer available.")
                // Among ready providers that can create sessions, the one used by the current
                // session is preferred, else the only one. Example: two ready providers where the
                // current session uses neither gives an error.
                val provider = providers.objects().filter { it.optJSONObject("capabilities")?.optBoolean("create") == true && it.string("state") == "ready" }.let { ready -> ready.firstOrNull { it.string("instanceId") == sessions.objects().firstOrNull { thread -> thread.string("id") == sessionId }?.optJSONObject("provider")?.string("instanceId") } ?: ready.singleOrNull() } ?: error("Choose an agent using New session first.")
                // A null id asks the host to create a session for this project and provider.
                select(json("id" to null, "projectId" to project.getString("id"), "providerInstanceId" to provider.getString("instanceId")), true)
            }
            else -> feedback("I didn't recognize that command. Say Hey $assistantName, help.")
        }
    }

    /**
     * Keeps the first three options, pauses recognition, opens a 30-second window and speaks
     * numbered labels cut to 70 characters, for example "Choose: 1, Alpha. 2, Beta. Say the number
     * or cancel.".
     */
    private fun choose(values: List<Pair<String, VoiceCommand>>) {
        if (values.isEmpty()) { feedback("No matching project or session is available."); return }
        cancelRecognition(); dictation = false; choices = values.take(3); commandUntil = now() + 30_000
        val spoken = choices.mapIndexed { index, (label) -> "${index + 1}, ${label.take(70)}" }.joinToString(". ")
        feedback("Choose: $spoken. Say the number or cancel.")
    }

    /**
     * Handles one host event. Connection-level events (hello, diagnostic acks, session selection,
     * list updates, acks and errors) are handled first for any session. Every other event must
     * belong to the ready current session, passes dedupe by eventId, and updates messages, queue,
     * busy state or speech.
     */
    private fun receive(event: JSONObject) {
        val type = event.string("type") ?: return
        if (type == "hello") {
            // hello replaces the lists and capabilities from the host.
            sessions = event.array("sessions"); projects = event.array("projects"); providers = event.array("providers"); capabilities = event.array("capabilities").strings(); demo = event.optBoolean("demo")
            // Recognition vocabulary hints are rebuilt from the assistant name, fixed words and
            // project names.
            transcriber.vocabulary = ArrayList(listOf(assistantName, "Claude", "Codex", "GitHub") + projects.objects().mapNotNull { it.string("name") })
            // The desired session is reopened on each hello, so a recovered or interrupted
            // selection continues after a reconnect.
            desiredSession?.let { select(json("id" to it)) } ?: run { status = "Choose a session" }
            emit(); return
        }
        if (type == "voiceDiagnosticsAck") { val ids = event.array("ids").strings().toSet(); diagnostics.removeAll { it.string("id") in ids }; emit(); return }
        if (type == "sessionSelected") {
            // A selection nobody requested is ignored; a reply without a requestId is accepted
            // while any request is outstanding.
            if (selectionRequest == null || (event.string("requestId") != null && event.string("requestId") != selectionRequest)) return
            val id = event.string("sessionId") ?: return
            // A repeated confirmation is ignored. The confirmed id is saved so connect can recover
            // it later.
            if (ready && sessionId == id) return; sessionId = id; desiredSession = id; ready = true; prefs.edit().putString("session.$scope.$hostId", id).apply()
            // A newly created session is shown at the top of the list until the host sends an
            // updated list.
            if (sessions.objects().none { it.string("id") == id }) sessions = JSONArray(listOf(json("id" to id, "preview" to "New session", "cwd" to event.string("cwd"))) + sessions.objects())
            // afterEventId asks the host to replay only events after the last one seen for this
            // session.
            transport.send(json("type" to "resume", "sessionId" to id).also { request -> cursors[id]?.let { request.put("afterEventId", it) } }); status = "Ready"; emit(); return
        }
        // If the open session disappears from the list, voice stops and the session view is
        // cleared.
        if (type == "sessionsUpdated" || type == "sessions") { sessions = event.array("sessions"); if (sessionId != null && sessions.objects().none { it.string("id") == sessionId }) { pauseVoice(); sessionId = null; desiredSession = null; ready = false; messages.clear(); queued = JSONArray() }; emit(); return }
        if (type == "projectsUpdated") { projects = event.array("projects"); emit(); return }
        if (type == "providersUpdated") {
            providers = event.array("providers"); emit(); return
        }
        if (type == "ack") {
            val id = event.string("clientMessageId") ?: return
            // An ack for the current host always clears the pending entry, but the message is
            // marked accepted only when the command belongs to the open session. busy can become
            // true here but is not cleared here.
            pending[id]?.takeIf { it.host == hostId }?.let { command -> pending.remove(id); command.takeIf { it.session == sessionId }?.let { messages.firstOrNull { item -> item.string("id") == id }?.put("delivery", "accepted"); lastSent = System.currentTimeMillis(); busy = busy || event.string("status") == "running" } }
            emit(); return
        }
        // A message error marks delivery rejected, and a request error abandons the pending open.
        // Errors without a sessionId end here. Errors with one continue to the session handling
        // below, where they are added to messages.
        if (type == "error") { event.string("clientMessageId")?.let { pending.remove(it); messages.firstOrNull { item -> item.string("id") == it }?.put("delivery", "rejected") }; if (event.string("requestId") == selectionRequest && selectionRequest != null) { voiceOpening = false; selectionRequest = null; desiredSession = null }; if (event.string("sessionId") == null) { status = event.string("text") ?: event.string("error") ?: "Computer reported an error."; addMessage("error", status); emit(); return } }
        // Events from other sessions, or before the session is ready, are dropped; dropped say
        // events are traced as ignored.
        if (!ready || event.string("sessionId") != sessionId) { if (type == "say") transport.recordSpeech("ignored", ReplyAudio.trace(event).put("reason", "scope")); return }
        if (!event.isNull("eventId")) {
            // seen keeps insertion order, so trimming removes the oldest keys. The cursor advances
            // to each new event id.
            val key = "$sessionId:${event.get("eventId")}"; if (!seen.add(key)) { if (type == "say") transport.recordSpeech("ignored", ReplyAudio.trace(event).put("reason", "duplicate")); return }; while (seen.size > 1_000) seen.remove(seen.first()); cursors[sessionId!!] = event.get("eventId")
        }
        val text = event.string("text") ?: event.string("error").orEmpty()
        when (type) {
            "user" -> addMessage("user", text, event.string("clientMessageId") ?: event.string("jobId") ?: UUID.randomUUID().toString())
            "assistant" -> {
                // The message id comes from eventId, so addMessage skips a repeated event.
                addMessage("assistant", text, "event-${event.opt("eventId") ?: UUID.randomUUID()}")
                // Speech is played only in the foreground, with replies enabled, and for events
                // not flagged as replayed, historical or silent.
                if (foreground && repliesEnabled && listOf("replay", "replayed", "historical", "silent").all { !event.optBoolean(it) }) {
                    val turn = event.string("turnId") ?: "live"
                    if (turn !in discardedTurns) {
                        // A new turn stops the previous turn's speech and resets the sequence.
                        // Events without a turnId share the "live" turn.
                        if (speechTurn != turn) { speechTurn?.let { speaker.stop() }; speechSequence = -1 }
                        speechTurn = turn
                        lastSpeech = Triple(hostId!!, sessionId!!, text)
                        // With host speech, the device does not speak the text and plays the
                        // matching say audio instead.
                        usesHostSpeech = capabilities.contains("replyAudio.v1") && event.string("replySpeech") == "host"
                        transport.recordSpeech("selected", json("backend" to if (usesHostSpeech) "host" else "device", "textLength" to text.length))
                        if (!usesHostSpeech) speaker.enqueue(text)
                    }
                }
            }
            "say" -> {
                val trace = ReplyAudio.trace(event)
                // Host audio is played only for the current live turn, in increasing sequence order.
                val blocked = when {
                    !capabilities.contains("replyAudio.v1") || !usesHostSpeech || event.string("replySpeech") != "host" -> "not_negotiated"
                    !foreground || !repliesEnabled -> "inactive"
                    listOf("replay", "replayed", "historical", "silent").any { event.optBoolean(it) } -> "replay"
                    event.string("turnId") == null || event.string("turnId") != speechTurn || speechTurn in discardedTurns -> "turn"
                    // Example: with speechSequence 2, seq 2 is blocked and seq 3 plays and becomes
                    // the new value; skipped numbers are allowed.
                    !event.has("seq") || event.optInt("seq", -1) < 0 || event.optInt("seq") <= speechSequence -> "sequence"
                    else -> null
                }
                if (blocked != null) { transport.recordSpeech("ignored", trace.put("reason", blocked)) }
                else {
                    // A missing or undecodable payload is still enqueued, with null audio and the
                    // reason noted in the trace.
                    speechSequence = event.getInt("seq"); val audio = ReplyAudio.decode(event.string("audio"))
                    trace.put("audioBytes", audio?.size ?: 0); if (audio == null) trace.put("reason", if (event.string("audio") == null) "missing_audio" else "invalid_base64")
                    speaker.enqueue(text, audio, trace)
                }
            }
            "snapshot", "history" -> {
                // History replaces messages with the last 300 items. The body is the text field,
                // or the text parts of a content array joined by newlines, or a content string.
                // Any message the host already has is removed from pending.
                messages = event.array("messages").objects().takeLast(300).mapIndexed { index, item ->
                    val content = item.opt("content"); val body = item.string("text") ?: if (content is JSONArray) content.objects().mapNotNull { it.string("text") }.joinToString("\n") else content as? String ?: ""
                    val messageId = item.string("clientMessageId") ?: item.string("id") ?: "history-$index"; pending.remove(messageId); json("id" to messageId, "role" to (item.string("role") ?: "status"), "text" to body)
                }.toMutableList()
                // Commands still pending after the reload are shown again as user messages with
                // uncertain delivery.
                pending.values.filter { it.host == hostId && it.session == sessionId }.forEach { addMessage("user", it.text, it.id).put("delivery", "unknown") }
                // busy keeps its current value when the event omits it.
                queued = event.array("queued"); busy = event.optBoolean("busy", busy); if (!event.isNull("latestEventId")) cursors[sessionId!!] = event.get("latestEventId")
                // Finishes a voice-started open: the talk screen opens and dictation resumes
                // unless help is showing.
                if (voiceOpening && voiceControl) { voiceOpening = false; dictation = !voiceHelp; voiceScreen = "talk"; voiceNavigation++; feedback("Ready.") }
                // The confirmation timer is no longer needed, and pending commands that are due
                // are resent now.
                selectionDeadline?.let(main::removeCallbacks); retryPending()
            }
            "queue" -> queued = event.array("queued")
            "status" -> { status = text; busy = event.optBoolean("busy", listOf("busy", "working").contains(event.string("status"))) }
            "tool" -> addMessage("tool", text.ifEmpty { "Tool activity" })
            "error" -> { addMessage("error", text); status = text }
            "replayGap", "gap" -> status = "Older events expired. Restoring history from your computer."
            "result" -> { busy = false; status = if (handsFree) "Listening" else "Ready" }
        }
        emit()
    }

    /**
     * Returns the existing message for a known id without changing its role or text. New messages
     * past 300 evict the oldest.
     */
    private fun addMessage(role: String, text: String, id: String = UUID.randomUUID().toString()): JSONObject {
        messages.firstOrNull { it.string("id") == id }?.let { return it }
        val item = json("id" to id, "role" to role, "text" to text); messages.add(item); if (messages.size > 300) messages.removeAt(0); return item
    }

    /**
     * Marks the current turn as discarded so its later host audio is blocked. At most 200
     * discarded turns are remembered.
     */
    private fun stopSpeaking() { speechTurn?.let { discardedTurns.add(it) }; while (discardedTurns.size > 200) discardedTurns.remove(discardedTurns.first()); speaker.stop() }
    /**
     * Keyed by client message id; entries leave on ack, on a rejection error, on a history reload,
     * when the host is forgotten, or on reset.
     */
    private val pending = mutableMapOf<String, Command>()
    init {
        // Each account change recomputes the scope. A different scope resets the connection before
        // the scope is switched.
        account.onChange = { val next = account.userId ?: if (account.legacy) "legacy" else "signed-out"; if (scope != next) { resetConnection(); scope = next }; emit() }
        // Capture is suppressed while the speaker is active, and capturing is cleared when
        // playback starts.
        speaker.onState = { active -> capture.suppress(active); if (active) capturing = false; emit() }
        speaker.onPlaybackEvent = transport::recordSpeech
        speaker.onError = { error -> pauseVoice(); status = error; voiceError = error; emit() }
        capture.onRecording = { recording = it; emit() }; capture.onCapturing = { capturing = it; emit() }
        capture.onActivity = { active, level, speech -> onActivity(JSObject(json("active" to active, "level" to level, "speech" to speech, "at" to System.currentTimeMillis()).toString())) }
        capture.onError = { error -> pauseVoice(); status = error; voiceError = error; emit() }; capture.onUtterance = ::recognize
        // Any state other than connected drops session readiness and stops voice.
        transport.onState = { state, error -> connection = state; connectionError = error; if (state != "connected") { ready = false; pauseVoice(); if (error != null) status = error }; emit() }
        transport.onEvent = ::receive
        // Account restore is posted so it runs after construction finishes.
        main.post { account.restore() }
        // Foreground heartbeat: retries sends, flushes diagnostics and reports speech support every five seconds.
        main.post(object : Runnable { override fun run() { if (foreground) { retryPending(); flushDiagnostics(); transport.reportSpeech(capabilities) }; main.postDelayed(this, 5_000) } })
    }

    /**
     * voiceStartCompletion holds the done callback of a start that is still being checked.
     */
    private var voiceStarting = false; private var voiceStartCompletion: ((String?) -> Unit)? = null; private var demo = false
    /**
     * lastSpeech holds the host, session and text of the last spoken reply. setupEpoch identifies
     * the current speech check.
     */
    private var lastSpeech: Triple<String, String, String>? = null; private var usesHostSpeech = false; private var foreground = false; private var setupEpoch = 0
    /**
     * recognitionEpoch identifies the current utterance work; cancelRecognition increments it.
     */
    private var dictation = false; private var transcribing = 0; private var recording = false; private var capturing = false; private var busy = false; private var voiceHelp = false; private var voiceOpening = false; private var recognitionEpoch = 0
    private var hostId: String? = null; private var sessionId: String? = null; private var ready = false
    /**
     * repliesEnabled gates automatic speaking of assistant replies and host audio.
     */
    private var handsFree = false; private var voiceControl = false; private var voiceError: String? = null; private var repliesEnabled = false; private var lastSent: Long? = null
    /**
     * downloadCompletion is set only while a model download is running.
     */
    private var downloadCompletion: (() -> Unit)? = null
    /**
     * speechTurn is the turn whose speech is currently allowed.
     */
    private var speechTurn: String? = null
    /**
     * voiceNavigation is incremented on each voice screen change, so observers can tell a new
     * navigation from an unchanged screen value.
     */
    private var pairing = false; private var speechChecking = false; private var speechDownloading = false; private var voiceNavigation = 0
}
