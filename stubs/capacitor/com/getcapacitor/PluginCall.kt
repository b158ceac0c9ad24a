// Stands in for Capacitor's runtime (the host program that loads the plug-in): one call from the app, answered once.
package com.getcapacitor

class PluginCall(val data: JSObject, private val answer: (JSObject?, String?) -> Unit) {
    fun getString(key: String): String? = data.optString(key, null)
    fun getBoolean(key: String, default: Boolean?): Boolean? = if (data.has(key)) data.optBoolean(key) else default
    fun resolve(value: JSObject) = answer(value, null)
    fun reject(message: String) = answer(null, message)
}
