package com.ellebex.phone

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun settings(version: Any, heartbeat: Int = 120) = JSONObject().put(
        "settings",
        JSONObject().put("version", version).put("poll_charging_seconds", 5).put("poll_battery_seconds", 30)
            .put("message_interval_seconds", 5).put("heartbeat_seconds", heartbeat),
    )

    @Test
    fun timingDelays() {
        val timing = GatewayTiming()
        assertEquals(listOf(0L, 3_000L, 5_000L), listOf(timing.sendDelay(12_000, 0), timing.sendDelay(12_000, 10_000), timing.sendDelay(9_000, 10_000)))
        // Never polled, on battery, charging, and an active queue that still waits for the message interval.
        assertEquals(0L, timing.pollDelay(100_000, 0, false, false, 0))
        assertEquals(25_000L, timing.pollDelay(105_000, 100_000, false, false, 0))
        assertEquals(0L, timing.pollDelay(105_000, 100_000, true, false, 0))
        assertEquals(4_000L, timing.pollDelay(101_000, 100_000, false, true, 100_000))
    }

    @Test
    fun timingSyncRejectsBadSettingsAndKeepsTheNewestRevision() {
        val store = TimingStore(app)
        assertThrows(IllegalArgumentException::class.java) { store.sync(settings("2")) }
        assertThrows(IllegalArgumentException::class.java) { store.sync(settings(0)) }
        assertThrows(IllegalArgumentException::class.java) { store.sync(settings(2, heartbeat = 10)) }
        store.sync(JSONObject())
        assertEquals(GatewayTiming(), store.read())
        store.sync(settings(3, heartbeat = 60))
        store.sync(settings(2, heartbeat = 90))
        assertEquals(GatewayTiming(version = 3, heartbeatSeconds = 60), store.read())
        store.sync(settings(3, heartbeat = 90))
        assertEquals(90, store.read().heartbeatSeconds)
    }

    private fun job(store: JobStore, claim: String = "claim", total: Int = 1, id: String = java.util.UUID.randomUUID().toString()): LocalJob {
        store.prepare(JSONObject().put("message_id", id).put("claim_token", claim).put("to", "+14165550101").put("message", "Hi"), total)
        return store.find(id)!!
    }

    private fun JobStore.statuses(job: LocalJob) = events().filter { it.jobId == job.id }.map { it.payload.getString("status") }

    @Test
    fun receiptsGatherPartsAndIgnoreStaleOnes() {
        val store = JobStore.get(app)
        val job = job(store, total = 3)
        store.receipt(job.id, job.claim, 0, false, true, "", "")
        assertEquals("prepared", store.find(job.id)!!.phase)
        store.dispatch(job.id)
        store.receipt(job.id, "stale", 1, false, true, "", "")
        store.receipt(job.id, job.claim, 3, false, true, "", "")
        store.receipt(job.id, job.claim, 0, false, true, "", "")
        store.receipt(job.id, job.claim, 2, true, true, "", "")
        store.receipt(job.id, job.claim, 2, false, true, "", "")
        assertEquals(listOf("dispatching", 0b101L, 0b100L), store.find(job.id)!!.let { listOf(it.phase, it.sent, it.delivered) })
        store.receipt(job.id, job.claim, 1, false, true, "", "")
        store.receipt(job.id, job.claim, 0, true, true, "", "")
        // A failed delivery report changes nothing.
        store.receipt(job.id, job.claim, 1, true, false, "DELIVERY_69", "")
        assertEquals("sent", store.find(job.id)!!.phase)
        store.receipt(job.id, job.claim, 1, true, true, "", "")
        assertEquals(listOf("sent", "delivered"), store.statuses(job))

        val failed = job(store)
        store.dispatch(failed.id)
        store.receipt(failed.id, failed.claim, 0, false, false, "RADIO_OFF", "Radio off")
        assertEquals("failed" to "RADIO_OFF", store.find(failed.id)!!.let { it.phase to it.error })
        assertEquals(listOf("failed"), store.statuses(failed))
    }

    @Test
    fun unknownResultsExpireAndLateResultsRecover() {
        val store = JobStore.get(app)
        val job = job(store)
        val fresh = job(store)
        store.dispatch(job.id)
        store.dispatch(fresh.id)
        store.writableDatabase.execSQL("UPDATE jobs SET created=? WHERE id=?", arrayOf<Any>(System.currentTimeMillis() - 16 * 60_000L, job.id))
        store.expireUnknown()
        assertEquals("failed" to "SEND_RESULT_UNKNOWN", store.find(job.id)!!.let { it.phase to it.error })
        assertEquals("dispatching", store.find(fresh.id)!!.phase)
        store.receipt(job.id, job.claim, 0, false, true, "", "")
        assertEquals(listOf("failed", "sent"), store.statuses(job))
    }

    @Test
    fun newClaimsReplaceOnlyUndispatchedJobs() {
        val store = JobStore.get(app)
        val job = job(store)
        assertEquals(job, job(store, id = job.id))
        assertEquals("second", job(store, claim = "second", id = job.id).claim)
        store.dispatch(job.id)
        assertThrows(IllegalStateException::class.java) { job(store, claim = "third", id = job.id) }
    }
}
