/*
 * Robolectric test of how a phone-side send ends when it is refused, checking the LocalJob's phase
 * and error against the status the server keeps for the message. Each case uses a new job from the
 * same Gateway after phoneReady. The permission case comes last because it denies SEND_SMS for the
 * rest of the test.
 */
package com.ellebex.phone

import android.Manifest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {
    /** Sends one job, changed as given, and answers the phone's view of it and the server's status. */
    private fun send(gateway: Gateway, change: (JSONObject) -> Unit = {}): Pair<LocalJob, String> =
        gateway.send(change).let { (request, job) -> job to gateway.message(request).getString("status") }

    @Test
    fun outcomesOfRefusedSends() {
        val gateway = Gateway()
        gateway.phoneReady()
        // A claim the server no longer knows is dropped.
        assertEquals("abandoned" to "claimed", send(gateway) { it.put("claim_token", "stale") }.let { it.first.phase to it.second })
        // A send the server authorised before is not repeated.
        val repeat = send(gateway) { gateway.device.call("/device/jobs/${it.getString("message_id")}/status", JSONObject().put("status", "sending").put("claim_token", it.getString("claim_token"))) }
        // The phone marks the job failed with SEND_RESULT_UNKNOWN while the server keeps it at
        // sending.
        assertEquals(listOf("failed", "SEND_RESULT_UNKNOWN", "sending"), listOf(repeat.first.phase, repeat.first.error, repeat.second))
        // The platform refuses the SMS.
        val rejected = send(gateway) { it.put("to", "") }.first
        assertEquals("failed" to "SMS_REJECTED", rejected.phase to rejected.error)
        // Without SEND_SMS the server is not asked at all.
        shadowOf(gateway.app).denyPermissions(Manifest.permission.SEND_SMS)
        val (unready, server) = send(gateway)
        assertEquals(listOf("failed", "PHONE_NOT_READY", "claimed"), listOf(unready.phase, unready.error, server))
    }
}
