/*
 * Uploads locally stored SMS receipts to the gateway server as background work. Both entry points
 * share one network-connected constraint and a 30-second exponential backoff. SmsResultReceiver
 * calls enqueue for a one-shot upload after each receipt, and schedule keeps a 15-minute periodic
 * run. Each run builds a GatewayApi from stored credentials and hands it to ReceiptReporter.flush.
 * Any thrown exception is recorded in RuntimeState and returned as retry.
 */
package com.ellebex.phone

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class ReportWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            // Without saved credentials there is no server to report to, so the run ends as
            // success instead of entering backoff.
            val credentials = CredentialStore(applicationContext).load() ?: return Result.success()
            ReceiptReporter.flush(applicationContext, GatewayApi(credentials.url, credentials.token))
            Result.success()
        } catch (error: Exception) {
            // Uses the exception's class name when it has no message; retry then waits 30 s, then
            // about 60 s, 120 s and so on.
            RuntimeState(applicationContext).error("Result upload: ${error.message ?: error.javaClass.simpleName}")
            Result.retry()
        }
    }

    companion object {
        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueue(context: Context) {
            val work = OneTimeWorkRequest.Builder(ReportWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP drops this request while an "sms-results" request is still enqueued or running,
            // so a burst of receipts collapses into one upload.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("sms-results", ExistingWorkPolicy.KEEP, work)
        }

        fun schedule(context: Context) {
            val work = PeriodicWorkRequest.Builder(ReportWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an existing periodic schedule untouched, so calling this repeatedly does
            // not reset its 15-minute timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "sms-result-recovery",
                ExistingPeriodicWorkPolicy.KEEP,
                work,
            )
        }
    }
}
