/*
 * Keeps the login email, password, session token, user name and last sync value in a private
 * preferences file, with each property reading or writing one key.
 */
package com.britelix.gate.data

import android.content.Context
import android.content.SharedPreferences

/** Trajno pohranjena sesija + kredencijali za Humanitics API. */
internal class HumaniticsPrefs(context: Context) {
    private val sp = context.getSharedPreferences("humanitics_api", Context.MODE_PRIVATE)

    /**
     * Returns an empty string, never null, when no email is stored.
     */
    var email: String
        get() = sp.getString("email", "") ?: ""
        set(value) = sp.edit().putString("email", value).apply()

    var password: String?
        get() = sp.getString("password", null)
        set(value) = sp.edit().putString("password", value).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(value) = sp.edit().putString("token", value).apply()

    var userName: String?
        get() = sp.getString("user_name", null)
        set(value) = sp.edit().putString("user_name", value).apply()

    var lastSync: String?
        get() = sp.getString("last_sync", null)
        set(value) = sp.edit().putString("last_sync", value).apply()

    /**
     * Writes all four session keys in one edit, so they are applied together.
     */
    fun saveSession(email: String, password: String, token: String, name: String?) {
        sp.edit().putString("email", email).putString("password", password)
            .putString("token", token).putString("user_name", name).apply()
    }

    /**
     * Drops only the token and keeps the stored email and password.
     */
    fun clearToken() = sp.edit().remove("token").apply()

    /**
     * Removes every key in this file, including lastSync.
     */
    fun clearSession() = sp.edit().clear().apply()
}
