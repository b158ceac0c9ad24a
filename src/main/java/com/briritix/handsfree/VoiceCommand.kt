/*
 * Pairs a command kind with an optional argument that defaults to empty.
 */
package com.briritix.handsfree

data class VoiceCommand(val kind: String, val argument: String = "")
