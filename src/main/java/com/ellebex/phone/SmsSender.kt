/*
 * Sends a claimed gateway job as one or more SMS parts from the default SMS SIM. prepare records
 * how many parts the message splits into. send later checks readiness, re-splits the message and
 * requires the same count, then reports "sending" to the server with the claim token. It
 * dispatches only when ReceiptRules allows it and the gateway is still enabled. Each part gets its
 * own sent and delivered PendingIntent aimed at SmsResultReceiver, so outcomes come back per part.
 * Readiness and platform-call failures are recorded in JobStore with a code and surfaced through
 * RuntimeState.
 */
package com.ellebex.phone

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.json.JSONObject

class SmsSender(private val context: Context, private val api: GatewayApi) {
    private val store = JobStore.get(context)

    /**
     * Throws IllegalArgumentException through require when no usable default SIM exists; prepare
     * and send both catch it.
     */
    private fun manager(): SmsManager {
        val subId = SubscriptionManager.getDefaultSmsSubscriptionId()
        // Negative ids mean no default SIM; DEFAULT_SUBSCRIPTION_ID is the platform's
        // default-subscription placeholder, not a concrete SIM.
        require(subId >= 0 && subId != SubscriptionManager.DEFAULT_SUBSCRIPTION_ID) { "Select a default SMS SIM in Android settings" }
        // Android 12 and later obtain the manager as a system service; older versions use the
        // deprecated static factory.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subId)
        } else {
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subId)
        }
    }

    fun prepare(job: JSONObject) {
        // If the manager cannot be built, the whole message counts as one part; send re-splits
        // later and fails the job if the counts disagree.
        val parts = try {
            manager().divideMessage(job.getString("message"))
        } catch (error: Exception) {
            arrayListOf(job.getString("message"))
        }
        store.prepare(job, parts.size)
    }

    fun send(job: LocalJob) {
        // With the gateway disabled the job is left as is and nothing is recorded.
        if (!RuntimeState(context).enabled) return
        val sms: SmsManager
        val parts: ArrayList<String>
        try {
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("Grant SMS permission in Android settings")
            }
            sms = manager()
            parts = sms.divideMessage(job.body)
            // Catches a split that changed since prepare, e.g. a stored total of 2 against 3 parts
            // now, and keeps counts within 1 to 63; the exception is caught below as
            // PHONE_NOT_READY.
            require(parts.size == job.total && parts.size in 1..63) { "Unsupported number of SMS parts" }
        } catch (error: Exception) {
            store.fail(job.id, "PHONE_NOT_READY", error.message ?: "SMS permission or default SIM unavailable")
            RuntimeState(context).error(error.message ?: "Phone not ready")
            return
        }

        // The server must acknowledge the claim before any SMS leaves the phone; send_authorized
        // reads as false when absent, and job.phase is passed so ReceiptRules can decide.
        val canSend = try {
            val response = api.call("/device/jobs/${job.id}/status", JSONObject()
                .put("status", "sending").put("claim_token", job.claim))
            ReceiptRules.canRecoverClaim(response.optBoolean("send_authorized"), job.phase)
        } catch (error: ApiException) {
            // A stale claim means this phone no longer holds the job, so it is dropped locally;
            // any other API error propagates to the caller.
            if (error.status == 409 && error.code == "STALE_CLAIM") {
                store.abandon(job.id); return
            }
            throw error
        }
        if (!canSend) {
            store.fail(job.id, "SEND_RESULT_UNKNOWN", "Server already authorized a send; not resending after uncertain interruption")
            return
        }
        // Checked again because the gateway may have been disabled during the server call.
        if (!RuntimeState(context).enabled) {
            store.fail(job.id, "GATEWAY_STOPPED", "Gateway stopped before SMS dispatch")
            return
        }
        // Dispatch time and state are written before the platform call, so the record of dispatch
        // exists even if the process dies during sending.
        TimingStore(context).dispatched(System.currentTimeMillis())
        store.dispatch(job.id)

        try {
            // Index i in both lists belongs to parts[i], so each part reports its own sent and
            // delivered outcome.
            val sent = ArrayList(parts.indices.map { callback(job, it, false) })
            val delivered = ArrayList(parts.indices.map { callback(job, it, true) })
            // A single part goes through sendTextMessage with the first sent and delivered
            // intents.
            if (parts.size == 1) sms.sendTextMessage(job.to, null, parts[0], sent[0], delivered[0])
            else sms.sendMultipartTextMessage(job.to, null, parts, sent, delivered)
        } catch (error: Exception) {
            // Rejections of the request itself map to SMS_REJECTED; any other exception leaves it
            // unclear whether the SMS went out, hence SEND_RESULT_UNKNOWN.
            val code = if (error is SecurityException || error is IllegalArgumentException) {
                "SMS_REJECTED"
            } else {
                "SEND_RESULT_UNKNOWN"
            }
            store.fail(job.id, code,
                "Android SMS invocation failed: ${error.javaClass.simpleName}")
            RuntimeState(context).error("Android SMS invocation failed: ${error.javaClass.simpleName}")
        }
    }

    private fun callback(job: LocalJob, part: Int, delivery: Boolean): PendingIntent {
        val intent = Intent(context, SmsResultReceiver::class.java).apply {
            action = if (delivery) "com.ellebex.DELIVERED" else "com.ellebex.SENT"
            data = Uri.parse("smsgateway://result/${job.id}/${job.claim}/$part/$delivery")
            putExtra("job", job.id)
            putExtra("claim", job.claim)
            putExtra("part", part)
            putExtra("delivery", delivery)
        }
        // Mutable on Android 12 and later so the platform can add the result extras the receiver
        // reads, such as pdu, format and errorCode.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }
}
