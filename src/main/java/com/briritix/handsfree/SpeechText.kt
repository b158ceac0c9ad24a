/*
 * Splits trimmed text into pieces of at most limit characters, preferring whitespace breaks.
 */
package com.briritix.handsfree

object SpeechText {
    fun chunks(text: String, limit: Int): List<String> {
        require(limit >= 2)
        val result = mutableListOf<String>()
        var rest = text.trim()
        while (rest.isNotEmpty()) {
            var end = minOf(limit, rest.length)
            if (end < rest.length) {
                // Stepping back over a high surrogate keeps pairs whole. The search then scans
                // back to half the window for whitespace, so limit 10 splits "hello world" at
                // index 5.
                if (rest[end - 1].isHighSurrogate()) end--
                end = (end - 1 downTo end / 2).firstOrNull { rest[it].isWhitespace() } ?: end
            }
            result += rest.substring(0, end)
            rest = rest.substring(end).trimStart()
        }
        return result
    }
}
