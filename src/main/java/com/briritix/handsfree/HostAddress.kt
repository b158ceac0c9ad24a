package com.briritix.handsfree

import okhttp3.HttpUrl.Companion.toHttpUrl

object HostAddress {
    fun normalize(raw: String): String {
        // Malformed input throws here.
        val url = raw.trim().toHttpUrl()
        require(url.username.isEmpty() && url.password.isEmpty() && url.encodedPath == "/") {
            "Use the HTTPS computer address without a path or username."
        }
        require(url.isHttps || (BuildConfig.DEBUG && url.host in listOf("localhost", "127.0.0.1", "::1"))) {
            "A trusted HTTPS connection is required."
        }
        return url.newBuilder().query(null).fragment(null).build().toString().trimEnd('/')
    }
}
