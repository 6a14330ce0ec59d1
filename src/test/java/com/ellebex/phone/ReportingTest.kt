package com.ellebex.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    private fun phase(gateway: Gateway, job: LocalJob) = JobStore.get(gateway.app).find(job.id)!!.phase

    @Test
    fun sentAndDeliveredResultsReachTheServer() {
        val gateway = Gateway()
        gateway.phoneReady()
        val (request, job) = gateway.send()
        val sms = gateway.sms().lastSentTextMessageParams
        sms.sentIntent.send(gateway.app, Activity.RESULT_OK, Intent())
        sms.deliveryIntent.send(gateway.app, Activity.RESULT_OK, Intent().putExtra("pdu", DELIVERED).putExtra("format", "3gpp"))
        await("the receipts") { phase(gateway, job) == "delivered" }
        ReceiptReporter.flush(gateway.app, gateway.device)
        assertEquals("delivered", gateway.message(request).getString("status"))
        assertTrue(JobStore.get(gateway.app).events().isEmpty())
    }

    @Test
    fun reportWorkerUploadsPendingEvents() {
        val gateway = Gateway()
        gateway.phoneReady()
        val (request, job) = gateway.send()
        gateway.sms().lastSentTextMessageParams.sentIntent.send(gateway.app, Activity.RESULT_OK, Intent())
        await("the receipt") { phase(gateway, job) == "sent" }
        // SmsResultReceiver queued the upload; it runs once the network is there.
        val upload = WorkManager.getInstance(gateway.app).getWorkInfosForUniqueWork("sms-results").get().single()
        WorkManagerTestInitHelper.getTestDriver(gateway.app)!!.setAllConstraintsMet(upload.id)
        assertEquals("sent", gateway.message(request).getString("status"))
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(gateway.app).getWorkInfoById(upload.id).get()!!.state)
    }

    @Test
    fun bootSchedulesUploadsAndRestartsTheEnabledGateway() {
        val gateway = Gateway()
        RuntimeState(gateway.app).enabled = true
        gateway.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(gateway.app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(gateway.app)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("sms-result-recovery").get().single().state)
        assertEquals(1, work.getWorkInfosForUniqueWork("sms-results").get().size)
        // Without SEND_SMS the service stays off.
        assertNull(shadowOf(gateway.app).nextStartedService)

        shadowOf(gateway.app).grantPermissions(Manifest.permission.SEND_SMS)
        gateway.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(gateway.app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GatewayService::class.java.name, shadowOf(gateway.app).nextStartedService.component!!.className)
    }

    @Test
    fun reporterAcknowledgesPermanentRejectionsAndStopsOnOthers() {
        val gateway = Gateway()
        val store = JobStore.get(gateway.app)
        gateway.queue()
        val claimed = gateway.claim().single()
        // One job the server doesn't know (404), one whose claim isn't the server's (409 STALE_CLAIM).
        for (job in listOf(JSONObject(claimed.toString()).put("message_id", "unknown"), claimed.put("claim_token", "stale"))) {
            store.prepare(job, 1)
            store.dispatch(job.getString("message_id"))
            store.fail(job.getString("message_id"), "RADIO_OFF", "Radio off")
        }
        ReceiptReporter.flush(gateway.app, gateway.device)
        assertTrue(store.events().isEmpty())
        assertEquals("Result rejected for ${claimed.getString("message_id")}: STALE_CLAIM. Review server status.", RuntimeState(gateway.app).prefs.getString("error", null))

        gateway.phoneReady()
        val (_, job) = gateway.send()
        store.fail(job.id, "RADIO_OFF", "Radio off")
        gateway.server.rateLimit = 0
        assertEquals(429, assertThrows(ApiException::class.java) { ReceiptReporter.flush(gateway.app, gateway.device) }.status)
        assertEquals(listOf(job.id), store.events().map { it.jobId })
    }

    companion object {
        /** A 3GPP SMS-STATUS-REPORT whose status is 0, delivered. */
        val DELIVERED = "0006010B914161550510F1522161701322005221617013220000".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
