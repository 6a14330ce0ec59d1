/*
 * Persists gateway timing settings taken from server replies, with built-in defaults and revision
 * 0 when nothing is stored. Both read and the write inside sync lock on the class object, so the
 * revision comparison and the write happen together across instances. sync keeps only settings
 * whose revision is at least the stored one. dispatched records the last send time.
 */
package com.ellebex.phone

import android.content.Context

import org.json.JSONObject

class TimingStore(context: Context) {
    private val prefs = context.getSharedPreferences("gateway_timing", Context.MODE_PRIVATE)
    fun read() = synchronized(TimingStore::class.java) {
        GatewayTiming(
            prefs.getInt("version", 0), prefs.getInt("poll_charging_seconds", 5),
            prefs.getInt("poll_battery_seconds", 30), prefs.getInt("message_interval_seconds", 5),
            prefs.getInt("heartbeat_seconds", 120),
        )
    }
    val syncedAt: Long get() = prefs.getLong("synced_at", 0L)
    val lastDispatch: Long get() = prefs.getLong("last_dispatch", 0L)

    /**
     * commit is synchronous, and check throws if the write fails.
     */
    fun dispatched(now: Long) {
        check(prefs.edit().putLong("last_dispatch", now).commit()) { "Could not save send timing" }
    }
    fun sync(reply: JSONObject) {
        // A reply without a settings object leaves the stored values unchanged.
        val value = reply.optJSONObject("settings") ?: return
        // Only JSON integers are accepted, so 5.0 or "5" throws. A missing key throws
        // JSONException from get.
        fun number(key: String): Int = (value.get(key) as? Int)
            ?: throw IllegalArgumentException("Invalid server timing: $key")
        val parsed = GatewayTiming(
            number("version"), number("poll_charging_seconds"), number("poll_battery_seconds"),
            number("message_interval_seconds"), number("heartbeat_seconds"),
        )
        // Only positive revisions are allowed. 0 is the default that read returns when nothing is
        // stored.
        require(parsed.version > 0) { "Invalid server settings revision" }
        synchronized(TimingStore::class.java) {
            // Only accept settings at least as new as the stored revision
            if (parsed.version >= read().version) {
                check(
                    prefs.edit()
                        .putInt("version", parsed.version)
                        .putInt("poll_charging_seconds", parsed.pollChargingSeconds)
                        .putInt("poll_battery_seconds", parsed.pollBatterySeconds)
                        .putInt("message_interval_seconds", parsed.messageIntervalSeconds)
                        .putInt("heartbeat_seconds", parsed.heartbeatSeconds)
                        .putLong("synced_at", System.currentTimeMillis())
                        .commit(),
                ) { "Could not save server settings" }
            }
        }
    }
}
