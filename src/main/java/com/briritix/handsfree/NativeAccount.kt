/*
 * Signs the user in with OpenID Connect through the system browser and keeps AppAuth's state as
 * JSON in the vault. begin builds the browser intent and marks the account busy. The host starts
 * that intent and passes its result to complete, which exchanges the code for tokens and saves the
 * new state. restore reads the state back at start, and accessToken refreshes the tokens and saves
 * again. onChange fires on each busy or error change so the host can republish snapshot.
 */
package com.briritix.handsfree

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.json.JSONObject

/**
 * The Handsfree account: an OpenID Connect sign-in through the system browser, its tokens kept in
 * the vault as AppAuth's JSON.
 */
class NativeAccount(context: Context, private val vault: CredentialVault) {
    companion object {
        const val ISSUER = "https://issuer.example"
        const val CLIENT_ID = "handsfree-android"
        const val REDIRECT = "com.briritix.handsfree:/oauth2redirect"
    }

    private val app = context.applicationContext
    private val configuration = AuthorizationServiceConfiguration(Uri.parse("$ISSUER/authorize"), Uri.parse("$ISSUER/token"))
    private var state: AuthState? = null
    private var error: String? = null
    /**
     * The flag is set from begin until complete finishes, and also during restore and token
     * refreshes.
     */
    var busy = false
        private set
    /** Older connections without an account; kept across restarts. */
    var legacy = false
        set(value) { field = value; vault.put("account.legacy", if (value) "true" else null) }
    var onChange: () -> Unit = {}
    /**
     * Null unless the state is authorized; snapshot's signedIn follows it.
     */
    val userId: String? get() = state?.takeIf { it.isAuthorized }?.parsedIdToken?.subject

    fun restore() {
        busy = true; onChange()
        // Stored JSON that cannot be read becomes null, which means signed out, not a thrown
        // error.
        state = vault.get("account.state")?.let { runCatching { AuthState.jsonDeserialize(it) }.getOrNull() }
        // The setter writes the value it just read back to the vault.
        legacy = vault.get("account.legacy") == "true"
        busy = false; onChange()
    }

    fun begin(): Intent {
        val request = AuthorizationRequest.Builder(configuration, CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(REDIRECT))
            .setScopes("openid", "offline_access").build()
        val service = AuthorizationService(app)
        // The service is disposed once the intent exists; busy stays set until complete calls
        // finish.
        return service.getAuthorizationRequestIntent(request).also { service.dispose(); busy = true; error = null; onChange() }
    }

    fun complete(data: Intent?, done: () -> Unit) {
        // No data means the screen was cancelled. Data without a response is a failure, shown by
        // its description, its error or its code, in that order.
        val response = data?.let(AuthorizationResponse::fromIntent)
        if (response == null) {
            val failure = data?.let(AuthorizationException::fromIntent)
            finish(if (failure == null) "Sign-in was canceled." else "Sign-in failed: ${failure.errorDescription ?: failure.error ?: failure.code}."); done(); return
        }
        val next = AuthState(response, null)
        val service = AuthorizationService(app)
        service.performTokenRequest(response.createTokenExchangeRequest()) { tokens, failure ->
            service.dispose(); next.update(tokens, failure)
            // The state is replaced only when the user is authorized and an ID token came back;
            // otherwise the earlier state stays. A sign-in also clears legacy.
            if (next.isAuthorized && next.parsedIdToken != null) { state = next; legacy = false; save(); finish(null) }
            else finish("Sign-in failed: ${failure?.errorDescription ?: failure?.error ?: "no identity was returned"}.")
            done()
        }
    }

    /**
     * A null state removes the saved key.
     */
    private fun save() = vault.put("account.state", state?.jsonSerializeString())

    private fun finish(message: String?) { busy = false; error = message; onChange() }

    /** Gives a fresh access token, refreshed when it has expired, or an error message to show. */
    fun accessToken(done: (String?, String?) -> Unit) {
        val current = state ?: return done(null, "Sign in to Handsfree first.")
        busy = true; onChange()
        val service = AuthorizationService(app)
        current.performActionWithFreshTokens(service) { token, _, failure ->
            service.dispose(); save(); finish(failure?.let { "Sign in to Handsfree again." })
            // The token is handed on only without a failure; the error is the field finish has
            // just set.
            done(token.takeIf { failure == null }, error)
        }
    }

    fun signOut() {
        // Both save and the legacy setter remove their keys from the vault.
        state = null; legacy = false; error = null; save(); onChange()
    }

    fun snapshot(): JSONObject = json("signedIn" to (userId != null), "userId" to userId, "legacy" to legacy, "busy" to busy, "error" to error)
}
