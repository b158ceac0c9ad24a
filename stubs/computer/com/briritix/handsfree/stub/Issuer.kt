// Stands in for the Handsfree sign-in service (the account issuer https://issuer.example), which is not
// rebuilt: it approves the one user named at its start and answers an OpenID Connect code flow with PKCE.
package com.briritix.handsfree.stub

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * Answers an OpenID Connect authorization-code flow over HTTPS with no login step, approving each
 * authorization request that names a redirect_uri for the one user given to it, and gives out
 * access tokens that userOf accepts until they expire.
 */
class Issuer(private val user: String, private val log: (String) -> Unit = ::println) : AutoCloseable {
    private class Grant(val clientId: String, val redirect: String, val nonce: String?, val challenge: String?)
    private val server = MockWebServer()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** Access tokens given out, with the user and the second at which each expires. */
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    var lifetimeSeconds = 3600L

    /** The user that [token] was given to, while it has not expired. */
    fun userOf(token: String?) = accessTokens[token]?.takeIf { it.second > now() }?.first

    private fun now() = System.currentTimeMillis() / 1000
    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun start(port: Int) {
        server.useHttps(Tls.context().socketFactory)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Issuer) { handle(request) }
        }
        server.start(port); log("issuer: https://issuer.example:$port approves $user")
    }

    private fun handle(request: RecordedRequest): MockResponse {
        log("issuer: ${request.method} ${request.url.encodedPath}")
        return when (request.url.encodedPath) {
            "/authorize" -> {
                val url = request.url
                val redirect = url.queryParameter("redirect_uri") ?: return error(400, "invalid_request")
                val code = UUID.randomUUID().toString()
                codes[code] = Grant(url.queryParameter("client_id").orEmpty(), redirect, url.queryParameter("nonce"), url.queryParameter("code_challenge"))
                val query = "code=$code&state=${URLEncoder.encode(url.queryParameter("state").orEmpty(), "UTF-8")}"
                MockResponse.Builder().code(302).addHeader("Location", "$redirect${if ('?' in redirect) '&' else '?'}$query").build()
            }
            "/token" -> {
                val form = "http://form/?${request.body?.utf8().orEmpty()}".toHttpUrl()
                when (form.queryParameter("grant_type")) {
                    "authorization_code" -> {
                        val grant = codes.remove(form.queryParameter("code")) ?: return error(400, "invalid_grant")
                        val verifier = form.queryParameter("code_verifier").orEmpty()
                        // The challenge is always checked as the SHA-256 of the verifier, whatever
                        // code_challenge_method was sent, so a plain challenge, which PKCE allows,
                        // fails here, as does any code issued without a challenge.
                        if (grant.challenge != base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) ||
                            grant.redirect != form.queryParameter("redirect_uri") || grant.clientId != form.queryParameter("client_id")) return error(400, "invalid_grant")
                        tokens(grant.clientId, grant.nonce, UUID.randomUUID().toString().also { refreshTokens[it] = grant.clientId })
                    }
                    "refresh_token" -> {
                        val refresh = form.queryParameter("refresh_token")
                        val clientId = refreshTokens[refresh] ?: return error(400, "invalid_grant")
                        tokens(clientId, null, refresh!!)
                    }
                    else -> error(400, "unsupported_grant_type")
                }
            }
            else -> error(404, "not_found")
        }
    }

    private fun tokens(clientId: String, nonce: String?, refresh: String): MockResponse {
        val access = UUID.randomUUID().toString(); accessTokens[access] = user to now() + lifetimeSeconds
        val claims = JSONObject().put("iss", "https://issuer.example").put("aud", clientId).put("sub", user)
            .put("iat", now()).put("exp", now() + lifetimeSeconds).apply { nonce?.let { put("nonce", it) } }
        // The ID token is not signed: the phone reads its claims and checks them, not a signature.
        val idToken = base64("""{"alg":"none"}""".toByteArray()) + "." + base64(claims.toString().toByteArray()) + "."
        val body = JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", lifetimeSeconds)
            .put("refresh_token", refresh).put("id_token", idToken)
        return json(200, body)
    }

    private fun error(code: Int, error: String) = json(code, JSONObject().put("error", error))

    override fun close() = server.close()
}
