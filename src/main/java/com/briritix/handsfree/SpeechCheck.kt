/*
 * Holds a status label and a message, and ready is true only when the state is "ready".
 */
package com.briritix.handsfree

import org.json.JSONObject

data class SpeechCheck(val state: String, val message: String) {
    val ready: Boolean get() = state == "ready"
    fun snapshot(): JSONObject = json("state" to state, "message" to message)
}
