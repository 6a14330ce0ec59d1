/*
 * Expires stalled dispatches, then posts each pending status event to the server in order and
 * acknowledges it. A failure not handled here propagates and stops the loop, so the remaining
 * events stay queued for the next flush.
 */
package com.ellebex.phone

import android.content.Context

object ReceiptReporter {
    @Synchronized
    fun flush(context: Context, api: GatewayApi) {
        val store = JobStore.get(context); store.expireUnknown()
        for (event in store.events()) {
            try {
                api.call("/device/jobs/${event.jobId}/status", event.payload); store.acknowledge(event.sequence); RuntimeState(context).contact()
            } catch (error: ApiException) {
                // These rejections will not change on retry, so the event is acknowledged and an
                // error is recorded instead.
                if (error.status == 404 || (error.status == 409 && error.code in listOf("STALE_CLAIM", "INVALID_TRANSITION"))) {
                    RuntimeState(context).error("Result rejected for ${event.jobId}: ${error.code}. Review server status."); store.acknowledge(event.sequence)
                } else throw error
            }
        }
    }
}
