/*
 * Unit tests for plain helpers, run without Robolectric or a server: voice command parsing, speech
 * chunking, reply audio decoding and tracing, and computer addresses.
 */
package com.briritix.handsfree

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    /**
     * Every parse uses the name Scorpio. activated lets a command through without the name.
     */
    private fun parse(text: String, activated: Boolean = false) = VoiceCommandParser.parse(text, "Scorpio", activated)

    @Test fun theAssistantIsAddressedWithinItsLeadIn() {
        // Fillers and punctuation around the name are skipped.
        assertEquals(VoiceCommand("help"), parse("Hey, um, Scorpio: help!"))
        assertEquals(VoiceCommand("activate"), parse("okay Scorpio"))
        assertNull(parse("please help"))
        assertEquals(VoiceCommand("help"), parse("help", activated = true))
        // "the" before the name is not a lead-in, so the text stays dictation.
        assertNull(parse("the Scorpio help"))
        // "a" or "is" before the name starts dictation unless a command follows.
        assertNull(parse("a scorpio stung me"))
        // A greeting plus the name with no known command gives unknown, not null.
        assertEquals(VoiceCommand("unknown"), parse("hey Scorpio stung me"))
    }

    @Test fun commandsKeepTheirArguments() {
        assertEquals(VoiceCommand("openProject", "alpha"), parse("Scorpio, switch to project Alpha"))
        assertEquals(VoiceCommand("create", "beta"), parse("Scorpio new thread in project beta"))
        assertEquals(VoiceCommand("openSession", "login bug"), parse("Scorpio, open the session about login bug"))
        // tell keeps the original case and punctuation, while project and session names above come
        // back in lower case.
        assertEquals(VoiceCommand("tell", "Fix the Build, please."), parse("Scorpio, tell the agent: Fix the Build, please."))
        assertEquals(VoiceCommand("cancel"), parse("Scorpio, never-mind"))
    }

    @Test fun speechChunksEndAtSpacesAndKeepSurrogatePairs() {
        // Limit 8: "one two" is 7 characters, and adding " three" would pass 8, so the chunk ends
        // at the space. The outer spaces are dropped.
        assertEquals(listOf("one two", "three"), SpeechText.chunks(" one two three ", 8))
        // Limit 3: "ab" plus the first half of the emoji's surrogate pair would split it, so the
        // chunk ends at "ab". The pair and c then make 3 chars.
        assertEquals(listOf("ab", "\uD83D\uDE00c", "d"), SpeechText.chunks("ab\uD83D\uDE00cd", 3))
    }

    @Test fun replyAudioIsCheckedBeforeUse() {
        // "AQID" is the base64 of bytes 1, 2 and 3.
        assertArrayEquals(byteArrayOf(1, 2, 3), ReplyAudio.decode("AQID"))
        // Text that is not base64, and empty text, both give null.
        assertNull(ReplyAudio.decode("not base64!")); assertNull(ReplyAudio.decode(""))
        val id = "5f0c6a52-3a8e-4a43-9d7e-8f2a1c3b4d5e"
        assertEquals("""{"audioId":"$id","seq":2}""", ReplyAudio.trace(JSONObject().put("audioId", id).put("seq", 2)).toString())
        // An audioId such as "x" is dropped, while the UUID-shaped one above is kept. A seq that
        // is not a number becomes -1.
        assertEquals("""{"seq":-1}""", ReplyAudio.trace(JSONObject().put("audioId", "x").put("seq", "first")).toString())
    }

    @Test fun computerAddresses() {
        // Whitespace, the trailing slash, the query and the fragment are stripped, leaving scheme,
        // host and port.
        assertEquals("https://host.example:8443", HostAddress.normalize(" https://host.example:8443/?pair=1#code "))
        assertEquals("http://localhost:8080", HostAddress.normalize("http://localhost:8080"))
        assertEquals("Use the HTTPS computer address without a path or username.",
            assertThrows(IllegalArgumentException::class.java) { HostAddress.normalize("https://host.example/pair") }.message)
        assertEquals("A trusted HTTPS connection is required.",
            assertThrows(IllegalArgumentException::class.java) { HostAddress.normalize("http://host.example") }.message)
    }
}
