/*
 * Drives the plug-in's account calls and checks the account, connection and host list in its
 * state. The tests cover a sign-in kept across a restart, a cancelled sign-in, pairing rules,
 * token refresh failing, sign-out, and the older-connections mode.
 */
package com.briritix.handsfree

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AccountTest : PluginTest() {
    /**
     * Sends perform with action accountSignIn, and answers the sign-in with "signIn" or "cancel".
     */
    private fun signIn(answer: String = "signIn") = answered(answer, "perform", "action" to "accountSignIn")

    private fun account() = state().getJSONObject("account")

    @Test fun signInIsKeptAcrossARestart() {
        computer(account = true)
        assertEquals("alice", signIn().first!!.getJSONObject("account").getString("userId"))
        // The next start of the app restores the account from the vault.
        phone.plugin.handleOnDestroy(); start(); phone.pump(200)
        // The user id now comes from the vault, not from a new sign-in.
        assertEquals("alice", account().getString("userId"))
    }

    @Test fun cancelledSignInLeavesTheUserSignedOut() {
        assertEquals("Sign-in was canceled.", signIn("cancel").first!!.getJSONObject("account").getString("error"))
        // complete's finish clears busy even when the sign-in is cancelled.
        assertFalse(account().getBoolean("busy"))
    }

    @Test fun pairingWithTheSameAccount() {
        val computer = computer(account = true); signIn()
        // A computer of another account service, on a plain address.
        val other = MockWebServer().apply { enqueue(MockResponse.Builder().body("""{"ok":true,"accountRequired":true,"accountIssuer":"https://other.example"}""").build()); start() }
        // The computer uses plain HTTP and names a different issuer, and the one message covers
        // both.
        rejects("Use HTTPS and sign in with the same Handsfree account as your computer.", "pair", "url" to "http://localhost:${other.port}", "code" to "123456")
        perform("pair", "url" to "https://localhost:${computer.port}", "code" to "123456")
        until { state().getString("connection") == "connected" }
    }

    @Test fun expiredTokensAreRefreshedOrSignInIsAskedFor() {
        // With the token's lifetime short and the issuer then closed, the next pair cannot get a
        // fresh token. It is rejected with the message that accessToken gives on failure.
        val computer = computer(account = true); issuer!!.lifetimeSeconds = 30; signIn()
        perform("pair", "url" to "https://localhost:${computer.port}", "code" to "123456"); until { state().getString("connection") == "connected" }
        issuer!!.close()
        rejects("Sign in to Handsfree again.", "pair", "url" to "https://localhost:${computer.port}", "code" to "123456")
    }

    @Test fun signOutResetsHostsAndConnection() {
        val computer = computer(account = true); signIn()
        perform("pair", "url" to "https://localhost:${computer.port}", "code" to "123456"); until { state().getString("connection") == "connected" }
        perform("accountSignOut")
        // Signing out also drops the connection and empties the host list.
        assertEquals("disconnected", state().getString("connection")); assertEquals(0, state().getJSONArray("hosts").length())
        rejects("Sign in to Handsfree first.", "connect", "hostId" to "any")
    }

    @Test fun olderConnectionsOnlyWhileSignedOut() {
        computer(account = true); signIn()
        // Older connections are refused while signed in and allowed after signing out.
        rejects("Sign out before using older connections.", "accountLegacy")
        perform("accountSignOut"); perform("accountLegacy")
        assertEquals(true, account().getBoolean("legacy"))
    }
}
