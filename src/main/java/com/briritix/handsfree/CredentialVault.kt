package com.briritix.handsfree

import android.content.Context

/** Host lists and device credentials, in a private store of the app's own. */
class CredentialVault(context: Context) {
    private val store = context.getSharedPreferences("handsfree.credentials", Context.MODE_PRIVATE)

    fun get(key: String): String? = store.getString(key, null)

    /** Null removes the key. */
    fun put(key: String, value: String?) = store.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
}
