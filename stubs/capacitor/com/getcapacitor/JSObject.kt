// Stands in for Capacitor's runtime (the host program that loads the plug-in): a JSON object whose put chains.
package com.getcapacitor

import org.json.JSONObject

class JSObject(json: String = "{}") : JSONObject(json) {
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
