/*
 * Runs a voice-activity ONNX model on 512-sample frames and returns one speech probability per
 * frame. The model asset must match a fixed SHA-256 digest before a session is built. Each call
 * feeds back the recurrent state and the previous frame's tail, so frames must come in order, with
 * reset() between unrelated streams.
 */
package com.briritix.handsfree

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context

import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.security.MessageDigest

class SileroVad(context: Context) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    /**
     * Two layers of 128 floats, flattened to match the (2, 1, 128) state tensor.
     */
    private var state = FloatArray(2 * 128)
    /**
     * The last 64 samples of the previous frame are prepended, so each input holds 64 + 512 = 576
     * samples.
     */
    private var history = FloatArray(64)

    init {
        val model = context.assets.open("silero_vad.onnx").use { it.readBytes() }
        // Refuse to load a model asset whose contents differ from the expected one.
        val digest = MessageDigest.getInstance("SHA-256").digest(model)
            .joinToString("") { "%02x".format(it) }
        check(digest == MODEL_SHA256) { "Voice detector asset failed verification." }
        session = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(1)
            env.createSession(model, options)
        }
    }

    fun reset() { state.fill(0f); history.fill(0f) }

    fun probability(frame: FloatArray): Float {
        require(frame.size == 512)
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(history + frame), longArrayOf(1, 576)).use { input ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)).use { mutableState ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(16000)), longArrayOf()).use { sampleRate ->
                    session.run(mapOf("input" to input, "state" to mutableState, "sr" to sampleRate)).use { output ->
                        @Suppress("UNCHECKED_CAST")
                        val next = output["stateN"].get().value as Array<Array<FloatArray>>
                        // Concatenates both returned layers back into the flat 256-float layout.
                        state = next[0][0] + next[1][0]
                        history = frame.copyOfRange(frame.size - 64, frame.size)
                        @Suppress("UNCHECKED_CAST")
                        return (output["output"].get().value as Array<FloatArray>)[0][0]
                    }
                }
            }
        }
    }

    override fun close() = session.close()

    companion object {
        private const val MODEL_SHA256 = "1a153a22f4509e292a94e67d6f9b85e8deb25b4988682b7e174c65279d8788e3"
    }
}
