/*
 * Runs after device boot or after this app is replaced. It calls ReportWorker.schedule and then
 * enqueue. If the gateway is enabled and SEND_SMS is granted, it also starts the foreground
 * GatewayService.
 */
package com.ellebex.phone

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            val state = RuntimeState(context)
            ReportWorker.schedule(context)
            ReportWorker.enqueue(context)
            if (state.enabled && context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    context.startForegroundService(Intent(context, GatewayService::class.java))
                } catch (e: Exception) {
                    // A failed start is recorded in RuntimeState so the user is told to start the
                    // gateway by hand.
                    state.error("Open SMS Gateway and tap Start: ${e.javaClass.simpleName}")
                }
            }
        }
    }
}
