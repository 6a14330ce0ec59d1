package com.ellebex.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private fun <T> running(block: (GatewayService) -> T): T {
        val service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        return try { block(service.get()) } finally { service.destroy() }
    }

    @Test
    fun cycleStoresTimingPollsAndSendsAuthorisedJobs() {
        val gateway = Gateway("timing-version" to "2", "message-interval-seconds" to "0", "poll-battery-seconds" to "1")
        val short = gateway.queue("Short message")
        val long = gateway.queue("x".repeat(200))
        gateway.phoneReady()
        running {
            await("both messages sent") { gateway.sms().lastSentTextMessageParams != null && gateway.sms().lastSentMultipartTextMessageParams != null }
        }
        assertEquals(2, TimingStore(gateway.app).read().version)
        // The next heartbeat reports the revision that the first one brought.
        assertEquals(2, gateway.server.lastHeartbeat!!.getInt("timing_version"))
        assertEquals("Short message", gateway.sms().lastSentTextMessageParams.text)
        assertEquals(listOf("x".repeat(153), "x".repeat(47)), gateway.sms().lastSentMultipartTextMessageParams.parts)
        assertEquals(listOf("sending", "sending"), listOf(short, long).map { gateway.message(it).getString("status") })
    }

    @Test
    fun backoffHonoursRetryAfter() {
        val gateway = Gateway("rate-limit" to "0")
        RuntimeState(gateway.app).enabled = true
        val retryAt = GatewayService::class.java.getDeclaredField("retryAt").apply { isAccessible = true }
        val wait = running { service ->
            await("the backoff") { retryAt.getLong(service) > 0 }
            retryAt.getLong(service) - System.currentTimeMillis()
        }
        // Retry-After is 60 s, longer than the 10 s backoff of a first failure.
        assertTrue("$wait", wait in 55_000..61_000)
        assertEquals("Too many requests", RuntimeState(gateway.app).prefs.getString("error", null))
    }
}
