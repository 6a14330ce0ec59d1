/*
 * Keeps gateway status in the private "runtime" preferences: an enabled switch, last contact time,
 * and an error text with a connection label.
 */
package com.ellebex.phone

import android.content.Context
import android.content.SharedPreferences

class RuntimeState(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("runtime", Context.MODE_PRIVATE)
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) {
            // commit writes synchronously, unlike the apply calls below, so the flag is stored
            // before the setter returns.
            prefs.edit().putBoolean("enabled", value).commit()
        }

    fun contact() {
        prefs.edit().putLong("lastContact", System.currentTimeMillis())
            .putString("connection", "Connected").apply()
    }

    fun error(message: String) {
        // Messages longer than 500 characters keep only their first 500.
        prefs.edit().putString("error", message.take(500))
            .putString("connection", "Retrying / needs attention").apply()
    }
}
