/*
 * Receives the per-part sent and delivered broadcasts requested by SmsSender and turns them into
 * stored receipts. onReceive reads the job, claim, part and kind from the intent. It then hands
 * the work to one shared background thread while goAsync keeps the broadcast alive, so receipts
 * are processed one at a time in arrival order. Each receipt is written to JobStore. Failures are
 * also shown through RuntimeState, and ReportWorker is enqueued to upload the result.
 */
package com.ellebex.phone

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val jobId = intent.getStringExtra("job") ?: return
        val claim = intent.getStringExtra("claim") ?: return
        val part = intent.getIntExtra("part", -1)
        val delivery = intent.getBooleanExtra("delivery", false)
        // Captured into a local before goAsync so the background task uses this broadcast's code.
        val resultCode = resultCode
        val pending = goAsync()
        executor.execute {
            try {
                var success = resultCode == Activity.RESULT_OK
                // Known SmsManager errors get names; any other code, including RESULT_OK (-1) on a
                // successful send, becomes e.g. "ANDROID_-1".
                var code = when (resultCode) {
                    SmsManager.RESULT_ERROR_RADIO_OFF -> "RADIO_OFF"
                    SmsManager.RESULT_ERROR_NULL_PDU -> "NULL_PDU"
                    SmsManager.RESULT_ERROR_NO_SERVICE -> "NO_SERVICE"
                    SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "LIMIT_EXCEEDED"
                    else -> "ANDROID_$resultCode"
                }
                if (delivery) {
                    val pdu = intent.getByteArrayExtra("pdu")
                    val format = intent.getStringExtra("format") ?: "3gpp"
                    // A missing PDU, or one createFromPdu returns null for, leaves status null, so
                    // success is false and the code is DELIVERY_UNKNOWN; status 0 after a good
                    // send gives success and DELIVERY_0.
                    val status = pdu?.let { SmsMessage.createFromPdu(it, format)?.status }
                    success = success && status == 0
                    code = "DELIVERY_${status ?: "UNKNOWN"}"
                }
                val errorCode = intent.getIntExtra("errorCode", 0)
                // Example: a NO_SERVICE send failure with no modem extra gives "NO_SERVICE
                // (Android result=4, modem=0)".
                val message = "$code (Android result=$resultCode, modem=$errorCode)"
                JobStore.get(context)
                    .receipt(jobId, claim, part, delivery, success, code, message)
                if (!success) RuntimeState(context).error(message)
                ReportWorker.enqueue(context)
            } catch (error: Exception) {
                RuntimeState(context).error(
                    "Could not persist SMS result: ${error.javaClass.simpleName}",
                )
            } finally {
                // Releases the async broadcast even when storing the receipt throws.
                pending.finish()
            }
        }
    }

    companion object {
        /**
         * A single thread means this receiver never writes receipts to JobStore concurrently.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
