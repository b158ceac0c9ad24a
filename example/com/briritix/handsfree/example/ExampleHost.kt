// The example host's start: one call per line on standard input, run on the plug-in under Robolectric.
package com.briritix.handsfree.example

import android.app.Application
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * JUnit and Robolectric give the plug-in an Android to run in, and PhoneVoice takes the place of
 * every TextToSpeech it creates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneVoice::class])
class ExampleHost {
    /** The phone's storage outlives the example host, so a sign-in is restored at the next start. */
    private val storage = File("target/phone/shared_prefs")
    private fun prefs(app: Application) = File(app.dataDir, "shared_prefs")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The stored preferences are copied in before Phone() is built, because the Phone
        // constructor calls plugin.load, which must find the earlier sign-in.
        if (storage.exists()) storage.copyRecursively(prefs(app), overwrite = true)
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread reads standard input so the loop below can keep pumping the looper while
        // no line has come. At end of input it queues "", which ends the loop, as an empty typed
        // line also does.
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("") }.apply { isDaemon = true }.start()
        val phone = Phone()
        while (true) {
            // No line is waiting yet, so 50 ms pass on the phone and the queue is checked again.
            val line = lines.poll() ?: run { phone.pump(50); continue }
            if (line.isEmpty()) break
            try {
                val request = JSONObject(line)
                // A line with a "phone" key drives the phone's own parts; any other line is a
                // plug-in call.
                if (request.has("phone")) phone.phone(request) else phone.call(request)
            } catch (error: Exception) { println("error ${error.message}") }
            phone.pump(100)
        }
        phone.pump(1_000); phone.phone(JSONObject().put("phone", "destroy"))
        // waitToFinish lets the preferences' queued apply() writes land before the directory is
        // copied back to storage.
        android.app.QueuedWork.waitToFinish(); prefs(app).copyRecursively(storage, overwrite = true)
    }
}

/**
 * JUnitCore runs the class as a test so that Robolectric can host it. The exit code is 0 on
 * success and 1 on any failure.
 */
fun main() {
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { println("error ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
