package com.ellebex.phone

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand when ReportWorker is first scheduled.
 */
class GatewayApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
