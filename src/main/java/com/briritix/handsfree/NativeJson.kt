package com.briritix.handsfree

import org.json.JSONArray
import org.json.JSONObject

fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    // Null becomes JSONObject.NULL so the key is kept rather than removed.
    pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

/** Returns the value for [key], or null when it is missing, JSON null or empty. */
fun JSONObject.string(key: String) = if (isNull(key)) null else optString(key).ifEmpty { null }

fun JSONArray.objects() = (0 until length()).mapNotNull(::optJSONObject)

/**
 * Empty strings and entries that are not strings are skipped.
 */
fun JSONArray.strings() = (0 until length()).mapNotNull { optString(it).ifEmpty { null } }

fun JSONObject.array(key: String) = optJSONArray(key) ?: JSONArray()
