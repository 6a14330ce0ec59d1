/*
 * Robolectric tests of TestMessages, which creates a test message with an API token, keeps it in a
 * local store read by load(), and allows a new one only while canCreate() is true. The tests
 * follow a stored test through a rate-limited create, a retried submit and a refresh after the
 * device claims it. They also cover local checks and rejections by the server.
 */
package com.ellebex.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestMessagesTest {
    @Test
    fun createdRetriedAndRefreshed() {
        val gateway = Gateway("rate-limit" to "0")
        val tests = TestMessages(gateway.app)
        val busy = assertThrows(ApiException::class.java) { tests.create(gateway.credentials, "+14165550101", "Hi", "api-secret") }
        // With a rate limit of 0 the first create already gets 429, a 60 second retry wait and
        // code RATE_LIMITED.
        assertEquals(listOf(429, 60), listOf(busy.status, busy.retryAfterSeconds))
        assertEquals("RATE_LIMITED", busy.code)
        // The outcome is open: no new test, only the retry with the same reference.
        assertEquals("submission_unknown", tests.load()!!.getString("status"))
        assertFalse(tests.canCreate())

        // Lifting the limit lets submit resend the stored test; gateway.claim then moves it to
        // claimed, which refresh reads back.
        gateway.server.rateLimit = Int.MAX_VALUE
        tests.submit(gateway.credentials, "api-secret")
        assertEquals("queued", tests.load()!!.getString("status"))
        gateway.claim()
        tests.refresh(gateway.credentials, "api-secret")
        assertEquals("claimed", tests.load()!!.getString("status"))
        assertEquals("This test has already been accepted by the server",
            assertThrows(IllegalStateException::class.java) { tests.submit(gateway.credentials, "api-secret") }.message)
    }

    @Test
    fun validationAndRejections() {
        val gateway = Gateway()
        val tests = TestMessages(gateway.app)
        // A number without a leading plus and a blank message are refused before anything is
        // stored, so canCreate stays true.
        assertThrows(IllegalArgumentException::class.java) { tests.create(gateway.credentials, "4165550101", "Hi", "api-secret") }
        assertThrows(IllegalArgumentException::class.java) { tests.create(gateway.credentials, "+14165550101", " ", "api-secret") }
        assertTrue(tests.canCreate())

        // The server refuses a device it doesn't know: the test is rejected and a new one allowed.
        val stranger = gateway.credentials.copy(deviceId = "phone-2")
        assertEquals(400, assertThrows(ApiException::class.java) { tests.create(stranger, "+14165550101", "Hi", "api-secret") }.status)
        assertEquals("rejected", tests.load()!!.getString("status"))
        assertTrue(tests.canCreate())

        tests.create(gateway.credentials, "+14165550101", "Hi", "api-secret")
        // With a test open, a refresh with another token and a second create both throw.
        assertThrows(IllegalStateException::class.java) { tests.refresh(gateway.credentials, "other-token") }
        assertThrows(IllegalArgumentException::class.java) { tests.create(gateway.credentials, "+14165550101", "Hi", "api-secret") }
    }
}
