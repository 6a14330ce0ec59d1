package com.ellebex.phone

import android.content.Context

/**
 * Private preferences that data_extraction_rules keeps out of backups. load() is null until the
 * phone is registered.
 */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun load(): Credentials? {
        val url = prefs.getString("url", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        val deviceId = prefs.getString("device_id", null) ?: return null
        return Credentials(url, token, deviceId)
    }

    fun save(credentials: Credentials) {
        check(
            prefs.edit().putString("url", credentials.url).putString("token", credentials.token)
                .putString("device_id", credentials.deviceId).commit(),
        ) { "Could not save the registration" }
    }
}
