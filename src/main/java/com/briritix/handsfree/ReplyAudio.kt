/*
 * Decodes base64 reply audio under a size cap, and copies only a well-formed audio id and the
 * sequence number from an event into a new JSON object.
 */
package com.briritix.handsfree

import java.util.Base64
import java.util.UUID

import org.json.JSONObject

object ReplyAudio {
    private const val MAX_MP3_BYTES = 4 * 1024 * 1024
    /**
     * Base64 length of the byte cap: whole 3-byte groups, each becoming 4 characters.
     */
    private const val MAX_BASE64_CHARS = ((MAX_MP3_BYTES + 2) / 3) * 4

    fun decode(encoded: String?): ByteArray? {
        if (encoded == null || encoded.length > MAX_BASE64_CHARS) return null
        return runCatching {
            Base64.getDecoder().decode(encoded)
                ?.takeIf { it.isNotEmpty() && it.size <= MAX_MP3_BYTES }
        }.getOrNull()
    }

    fun trace(event: JSONObject): JSONObject = JSONObject().apply {
        // Keeps the id only if it parses as a UUID that prints back identically, ignoring case.
        event.string("audioId")
            ?.takeIf { runCatching { UUID.fromString(it).toString().equals(it, ignoreCase = true) }.getOrDefault(false) }
            ?.let { put("audioId", it) }
        if (event.has("seq")) put("seq", event.optInt("seq", -1))
    }
}
