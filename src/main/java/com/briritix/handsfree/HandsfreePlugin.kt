/*
 * Bridges calls from the Capacitor web layer to the shared HandsfreeEngine, running engine work on
 * the main thread. Calls either go straight to engine.perform or first open a Settings screen,
 * sign-in flow or permission prompt, and the result comes back as engine.snapshot(). A counter,
 * bumped by unrelated actions and by the app stopping, lets a late microphone-permission result
 * see that it is stale. Engine state changes reach JavaScript as "snapshot" events and decide
 * whether the screen stays on.
 */
package com.briritix.handsfree

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.zxing.integration.android.IntentIntegrator

@CapacitorPlugin(
    name = "Handsfree",
    permissions = [
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
    ],
)
class HandsfreePlugin : Plugin() {
    private lateinit var engine: HandsfreeEngine
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bumped by every action outside the four microphone actions, by each new microphone request
     * and by onStop; pendingPermissionEpoch keeps its value at the last request.
     */
    private var permissionEpoch = 0
    private var pendingPermissionEpoch = 0
    /**
     * Runs for each engine snapshot: it forwards the snapshot to JavaScript and keeps the screen
     * awake only while recording or speaking.
     */
    private val observer: (JSObject) -> Unit = { state ->
        notifyListeners("snapshot", state)
        if (state.optBoolean("recording") || state.optBoolean("speaking")) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun load() {
        // The engine is built on the main thread, and plugin methods post to this same Handler, so
        // their work queues behind this assignment.
        main.post {
            engine = HandsfreeEngine.shared(context)
            engine.observers.add(observer)
            engine.onActivity = { notifyListeners("microphoneActivity", it) }
        }
    }

    @PluginMethod
    fun getSnapshot(call: PluginCall) {
        main.post { call.resolve(engine.snapshot()) }
    }

    @PluginMethod
    fun perform(call: PluginCall) {
        main.post {
            val action = call.getString("action")
            // Any other action bumps the epoch, even one that then fails. Example: a request sets
            // epoch and pending to 4, then accountSignOut makes epoch 5, so the later permission
            // callback only resolves a snapshot.
            if (action !in listOf("enableVoiceControl", "setHandsFree", "startRecording", "checkSpeechReadiness")) {
                permissionEpoch++
            }
            try {
                when (action) {
                    "accountSignIn" -> {
                        engine.accountBoundary(); startActivityForResult(call, engine.account.begin(), "accountResult")
                    }
                    "accountSignOut" -> {
                        engine.accountBoundary(); engine.account.signOut(); call.resolve(engine.snapshot())
                    }
                    "accountLegacy" -> {
                        // check throws IllegalStateException, and the catch below turns it into a
                        // rejection with this message.
                        check(!engine.account.busy && engine.account.userId == null) { "Sign out before using older connections." }
                        engine.accountBoundary(); engine.account.legacy = true; engine.account.onChange(); call.resolve(engine.snapshot())
                    }
                    "openSpeechSettings" -> {
                        // The engine is backgrounded before leaving for Settings; if no app
                        // handles the voice-input screen, the general Settings screen opens.
                        engine.background(); val intent = Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
                        try { activity.startActivity(intent) } catch (_: ActivityNotFoundException) {
                            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                        }
                        call.resolve(engine.snapshot())
                    }
                    "openSpeakingSettings" -> {
                        engine.background(); try { activity.startActivity(Intent("com.android.settings.TTS_SETTINGS")) }
                        catch (_: ActivityNotFoundException) { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
                        call.resolve(engine.snapshot())
                    }
                    "enableVoiceControl", "startRecording", "checkSpeechReadiness", "setHandsFree" -> {
                        // setHandsFree needs the microphone only when enabled is true; a missing
                        // or false value skips the permission check.
                        val needsMic = action != "setHandsFree" || call.getBoolean("enabled", false) == true
                        if (!needsMic || getPermissionState("microphone") == PermissionState.GRANTED) forward(call)
                        else {
                            permissionEpoch++; pendingPermissionEpoch = permissionEpoch
                            requestPermissionForAlias("microphone", call, "microphoneResult")
                        }
                    }
                    else -> forward(call)
                }
            } catch (error: Exception) {
                // Any exception from the branches rejects the call, including a failed fallback
                // startActivity; a null message gets this generic text.
                call.reject(error.message ?: "Could not complete this action.")
            }
        }
    }

    private fun forward(call: PluginCall) {
        // engine.perform gets the whole call payload; a null error resolves the fresh snapshot,
        // otherwise the error text becomes the rejection.
        engine.perform(call.data) { error ->
            if (error == null) call.resolve(engine.snapshot()) else call.reject(error)
        }
    }

    @PermissionCallback
    private fun microphoneResult(call: PluginCall) {
        if (pendingPermissionEpoch != permissionEpoch) {
            // Something else happened since the request was made; report the current state instead.
            call.resolve(engine.snapshot())
            return
        }
        if (getPermissionState("microphone") == PermissionState.GRANTED) forward(call)
        else call.reject("Allow microphone access in Android Settings, or type your message.")
    }

    @ActivityCallback
    private fun accountResult(call: PluginCall?, result: ActivityResult) {
        // The result is passed to the account even when call is null; in that case nothing is
        // resolved.
        engine.account.complete(result.data) { call?.resolve(engine.snapshot()) }
    }

    @PluginMethod
    fun scanPairing(call: PluginCall) {
        main.post {
            if (getPermissionState("camera") != PermissionState.GRANTED) {
                requestPermissionForAlias("camera", call, "cameraResult")
            } else scan(call)
        }
    }

    @PermissionCallback
    private fun cameraResult(call: PluginCall) {
        if (getPermissionState("camera") == PermissionState.GRANTED) scan(call)
        else call.reject("Allow camera access to scan, or enter the pairing code manually.")
    }

    private fun scan(call: PluginCall) {
        val intent = IntentIntegrator(activity).setDesiredBarcodeFormats(listOf(IntentIntegrator.QR_CODE))
            .setBeepEnabled(false).setOrientationLocked(false)
            .setPrompt("Scan the Handsfree code on your computer").createScanIntent()
        startActivityForResult(call, intent, "scanResult")
    }

    @ActivityCallback
    private fun scanResult(call: PluginCall?, result: ActivityResult) {
        val scanned = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
        // A null parse or null contents counts as canceled; otherwise the scanned text is returned
        // unchanged as payload.
        if (scanned?.contents == null) {
            call?.reject("Scanning canceled. You can enter the code manually.")
        } else {
            call?.resolve(JSObject().put("payload", scanned.contents))
        }
    }

    override fun handleOnResume() { main.post { if (::engine.isInitialized) engine.foreground() } }
    override fun handleOnStop() {
        // Leaving the app makes any microphone prompt in flight stale. This runs directly, not
        // posted, so it checks that load's setup has run.
        permissionEpoch++
        if (::engine.isInitialized) engine.background()
    }
    override fun handleOnDestroy() {
        if (::engine.isInitialized) {
            // Detaches this plugin's listeners from the shared engine so it stops calling into
            // this plugin.
            engine.observers.remove(observer)
            engine.onActivity = { }
        }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
