/*
 * Checks what the app sees: snapshot events, the keep-screen-on flag, falling back to general
 * Settings, the camera scan call and the lifecycle. Each test runs actions through PluginTest's
 * perform or call. It then reads the latest snapshot event through state(), or reads the activity
 * that Robolectric recorded as started.
 */
package com.briritix.handsfree

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppTest : PluginTest() {
    /**
     * Takes the next started activity off Robolectric's list, so each assertion sees only the
     * intent from the perform just before it. It gives null when nothing was started.
     */
    private fun started() = shadowOf(phone.activity.get()).nextStartedActivity?.action

    @Test fun snapshotAndEventsOnEveryChange() {
        // Before any pairing the snapshot says disconnected. accountLegacy must then send a new
        // snapshot event, because state() reads only the last one.
        assertEquals("disconnected", call("getSnapshot").first!!.getString("connection"))
        perform("accountLegacy")
        assertTrue(state().getJSONObject("account").getBoolean("legacy"))
    }

    @Test fun screenStaysOnOnlyWhileSpeaking() {
        session(hostSpeech = true)
        perform("sendText", "text" to "hello")
        // Keeps only the FLAG_KEEP_SCREEN_ON bit, so the checks compare with zero whatever other
        // window flags are set.
        val flags = { phone.activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // With hostSpeech the reply to hello is spoken. The flag must be set while speaking is
        // true and cleared once it turns false.
        until { state().optBoolean("speaking") }; assertTrue(flags() != 0)
        until { !state().optBoolean("speaking") }; assertEquals(0, flags())
    }

    @Test fun settingsScreensFallBackToGeneralSettings() {
        perform("openSpeechSettings"); assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, started())
        perform("openSpeakingSettings"); assertEquals("com.android.settings.TTS_SETTINGS", started())
        // A phone without those screens opens general Settings.
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        // Registers a Settings activity that answers ACTION_SETTINGS. checkActivities(true) then
        // makes Robolectric refuse intents that no activity resolves. The TTS settings intent has
        // no match here, so the assert expects the general Settings action instead.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(settings)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        perform("openSpeakingSettings"); assertEquals(Settings.ACTION_SETTINGS, started())
    }

    @Test fun scanAsksForTheCameraAndResolvesThePayload() {
        // Starts scanPairing without waiting for its answer, lets 100 ms pass, and answers the
        // phone's prompt with allow before the two scans below.
        phone.call(json("method" to "scanPairing")) { _, _ -> }; phone.pump(100); phone.phone(JSONObject().put("phone", "allow"))
        assertEquals("handsfree://pair?code=1", answered("scan", "scanPairing", line = JSONObject().put("text", "handsfree://pair?code=1")).first!!.getString("payload"))
        // A canceled scan is a rejection, so its text is in the second half of the answer pair.
        assertEquals("Scanning canceled. You can enter the code manually.", answered("cancel", "scanPairing").second)
    }

    @Test fun scanWithoutTheCameraRejects() {
        // Denying the camera prompt rejects the call with a hint to enter the code by hand.
        assertEquals("Allow camera access to scan, or enter the pairing code manually.", answered("deny", "scanPairing").second)
    }

    @Test fun lifecyclePausesResumesAndLetsGo() {
        session()
        phone.phone(JSONObject().put("phone", "stop"))
        assertEquals("Listening paused. Tap to start when you return.", state().getString("status"))
        // Keeps the port before closing, so the new Computer listens where the phone paired. The
        // reconnecting state shows the phone noticed the drop.
        val port = computer!!.port; computer!!.close(); until { state().getString("connection") == "reconnecting" }
        computer(port = port)
        phone.phone(JSONObject().put("phone", "resume"))
        // Back in the foreground it reconnects at once.
        until(3) { state().getString("connection") == "connected" }
        // Counts the output lines so far, so that only lines written after destroy are checked.
        phone.phone(JSONObject().put("phone", "destroy")); val seen = out.size
        perform("accountSignOut"); phone.pump(200)
        // No event line may follow destroy, even after a sign-out and 200 ms of pumping.
        assertNull(out.drop(seen).firstOrNull { it.startsWith("event") })
        // The keep-screen-on bit must also be clear after destroy.
        assertFalse(phone.activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
