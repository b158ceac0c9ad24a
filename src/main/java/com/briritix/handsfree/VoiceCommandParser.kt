/*
 * Turns a spoken transcript into a VoiceCommand. It normalizes the text, looks for the assistant
 * name among the first four words after optional filler, and matches what follows first against
 * exact phrases and then against prefix patterns. Unaddressed speech returns null unless activated
 * is true. Addressed speech that matches nothing yields "unknown", except for a dictation-like
 * case that returns null.
 */
package com.briritix.handsfree

import java.text.Normalizer
import java.util.Locale

object VoiceCommandParser {
    /**
     * Lowercases, decomposes with NFD and strips combining marks, so "Café!" becomes "cafe". Each
     * run of other non-letter, non-digit characters then becomes one space before trimming.
     */
    fun normalize(text: String): String = Normalizer.normalize(
        text.lowercase(Locale.US),
        Normalizer.Form.NFD
    ).replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    /**
     * Removes the remaining spaces, so "Hey, Bob" and "heybob" give the same key.
     */
    fun key(text: String): String = normalize(text).replace(" ", "")

    /** [name] is the assistant name that may address the utterance within its first words. */
    fun parse(text: String, name: String, activated: Boolean = false): VoiceCommand? {
        val words = normalize(text).split(" ")
        val leadIn = setOf("hey", "hi", "hello", "okay", "ok", "a", "is", "uh", "um", "er", "ah", "oh", "so", "well", "please", "yo", "alright", "right")
        // The name counts only among the first four words and only if every word before it is a
        // lead-in: "hey bob help" gives 1, while "call bob help" gives null.
        val assistantIndex = words.take(4).indexOf(normalize(name))
            .takeIf { it >= 0 && words.take(it).all(leadIn::contains) }
        // When activated, an unaddressed utterance is parsed as a whole command.
        if (assistantIndex == null && !activated) return null
        // Saying only the name leaves an empty list, which joins to "" and maps to "activate".
        val candidate = assistantIndex?.let { words.drop(it + 1) } ?: words
        val command = candidate.joinToString(" ")
        val exact = mapOf(
            "" to "activate",
            "help" to "help",
            "commands" to "help",
            "show commands" to "help",
            "show me the commands" to "help",
            "what can i say" to "help",
            "what can you do" to "help",
            "command guide" to "help",
            "stop listening" to "pause",
            "pause listening" to "pause",
            "pause conversation" to "pause",
            "stand by" to "pause",
            "start listening" to "resume",
            "resume listening" to "resume",
            "resume conversation" to "resume",
            "microphone off" to "microphoneOff",
            "turn off voice control" to "microphoneOff",
            "turn the microphone off" to "microphoneOff",
            "close this session" to "close",
            "close this thread" to "close",
            "close this conversation" to "close",
            "go home" to "close",
            "stop agent" to "stopAgent",
            "stop the agent" to "stopAgent",
            "stop speaking" to "stopSpeaking",
            "replay" to "replay",
            "replay reply" to "replay",
            "repeat that" to "replay",
            "where am i" to "location",
            "where are we" to "location",
            "cancel" to "cancel",
            "never mind" to "cancel",
            "nevermind" to "cancel",
        )
        exact[command]?.let { return VoiceCommand(it) }

        // Each of these nouns names a conversation.
        for (noun in listOf("session", "thread", "conversation")) {
        // "new session in project alpha" gives create with "alpha"; the leading "project " is
        // dropped only for this command.
        listOf("new $noun in ", "create new $noun in ", "create a new $noun in ", "start a new $noun in ", "start new $noun in ")
            .firstOrNull(command::startsWith)?.let { prefix ->
                return VoiceCommand("create", command.removePrefix(prefix).removePrefix("project "))
            }
            if (command.startsWith("open the latest $noun in ")) {
            return VoiceCommand("openProject", command.removePrefix("open the latest $noun in "))
            }
            listOf("open the $noun about ", "open $noun ")
                .firstOrNull(command::startsWith)?.let {
                // Whatever follows the prefix, such as a title or topic, is passed through as the
                // argument.
                return VoiceCommand("openSession", command.removePrefix(it))
            }
        }

        // "switch to project " is listed before "switch to " so the longer prefix wins and
        // "project" is not left in the argument.
        listOf(
            "switch to project ",
            "switch to ",
            "switched to project ",
            "switched to ",
            "open project ",
        ).firstOrNull(command::startsWith)?.let { prefix ->
            return VoiceCommand("openProject", command.removePrefix(prefix))
        }
        if (command.startsWith("tell the agent ") || command == "tell the agent") {
            // The message is cut from the raw text, not the normalized one, so its case and
            // punctuation survive. If punctuation separates the three words in the raw text, the
            // regex finds nothing and the content is "".
            val separator = Regex("(?i)\\btell\\s+the\\s+agent\\b[\\s:,.—-]*")
                .find(text)
            val content = separator?.let { text.substring(it.range.last + 1) } ?: ""
            return VoiceCommand("tell", content)
        }
        // A lead-in of "a" or "is" without a greeting, followed by words that
        // don't start a known command, is taken as dictation rather than an address.
        if (!activated && assistantIndex != null) {
            val prefix = words.take(assistantIndex)
            // With "a bob went home", the prefix is ["a"], there is no greeting, and "went" starts
            // no known command, so the utterance is ignored.
            val activationLike = prefix.any { it == "a" || it == "is" } &&
                prefix.none(setOf("hey", "hi", "hello", "okay", "ok", "yo")::contains) &&
                command.substringBefore(' ') !in setOf(
                    "help", "commands", "command", "show", "list", "what", "stop", "start", "pause",
                    "resume", "new", "create", "open", "switch", "switched", "close", "go", "replay", "repeat", "where", "cancel", "never",
                    "nevermind", "tell", "microphone", "turn", "stand",
                )
            if (activationLike) return null
        }
        // The name was heard, or listening was active, but no pattern matched.
        return VoiceCommand("unknown")
    }
}
