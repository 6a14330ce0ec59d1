/*
 * Runs a foreground service that loops on one scheduled thread. Each cycle keeps a partial wake
 * lock held, flushes receipts and sends a heartbeat when one is due. It then either sends one
 * pending claimed job or polls the server for new jobs and prepares them. The next run is the
 * smaller of the work delay and the heartbeat delay, capped at 30 seconds. A failure records an
 * error, backs off and blocks work until retryAt. A STOP intent or a disabled state ends the
 * service, and onDestroy shuts the executor and records how the connection ended.
 */
package com.ellebex.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class GatewayService : Service() {
  /**
   * Every cycle runs on this one thread, so the counters below are read and written only there,
   * without locking.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor()
  private lateinit var state: RuntimeState
  /**
   * Volatile because onStartCommand and onDestroy set it on the main thread while cycle reads it
   * on the executor thread.
   */
  @Volatile private var active = false
  private lateinit var wakeLock: PowerManager.WakeLock
  private var failures = 0
  private var retryAt = 0L
  private var heartbeatAt = 0L
  private var lastPollAt = 0L
  private var queueActive = false
  /**
   * Starts at -1, which never equals a valid timing version (init requires version >= 0), so the
   * first cycle always sends a heartbeat.
   */
  private var heartbeatVersion = -1
  private var wakeLockRenewedAt = 0L

  override fun onCreate() {
    super.onCreate()
    state = RuntimeState(this)
    wakeLock = getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmsGateway:polling")
    // Not reference counted, so repeated acquire calls only renew the timeout, and a single
    // release frees the lock.
    wakeLock.setReferenceCounted(false)
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel("gateway", "SMS gateway status", NotificationManager.IMPORTANCE_LOW)
    )
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    val stop = PendingIntent.getService(
      this, 1, Intent(this, GatewayService::class.java).setAction("STOP"),
      PendingIntent.FLAG_IMMUTABLE)
    val notification = Notification.Builder(this, "gateway")
      .setContentTitle("SMS Gateway is running")
      .setContentText("Polling your server for outbound SMS")
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentIntent(open)
      .setOngoing(true)
      .addAction(
        Notification.Action.Builder(null, "Stop gateway", stop).build())
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
    } else {
      startForeground(1, notification)
    }
    ReportWorker.schedule(this)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "STOP") {
      state.enabled = false
    }
    if (!state.enabled) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Further start commands reach this point too; the flag keeps them from starting a second
    // cycle loop.
    if (!active) {
      active = true
      executor.execute { cycle() }
    }
    return START_STICKY
  }

  private fun cycle() {
    if (!active || !state.enabled) {
      return
    }
    val next = try {
      // Renews the ten-minute timeout at most once a minute, so the lock stays held while cycles
      // keep running and lapses if the loop stops.
      if (!wakeLock.isHeld || SystemClock.elapsedRealtime() - wakeLockRenewedAt >= 60_000L) {
        wakeLock.acquire(10 * 60_000L)
        wakeLockRenewedAt = SystemClock.elapsedRealtime()
      }
      // During backoff the cycle wakes in steps of at most 30 seconds until retryAt passes;
      // coerceAtLeast keeps the delay from being zero or negative.
      if (System.currentTimeMillis() < retryAt) {
        schedule(
          min(30_000L, retryAt - System.currentTimeMillis()).coerceAtLeast(1L))
        return
      }
      val credentials = CredentialStore(this).load()
        ?: throw IllegalStateException("Register this phone first")
      val api = GatewayApi(credentials.url, credentials.token)
      val timingStore = TimingStore(this)
      var timing = timingStore.read()
      ReceiptReporter.flush(this, api)
      val now = System.currentTimeMillis()
      if (
        now - heartbeatAt >= timing.heartbeatSeconds * 1000L ||
          heartbeatVersion != timing.version
      ) {
        heartbeatVersion = timing.version
        api.heartbeat(this, credentials)
        heartbeatAt = System.currentTimeMillis()
        timing = timingStore.read()
      }
      val sender = SmsSender(this, api)
      val pending = JobStore.get(this).pendingClaims().firstOrNull()
      val charging = getSystemService(BatteryManager::class.java).isCharging
      if (state.enabled) {
        // Nothing is sent or polled until the message interval since the last dispatch has passed,
        // and a pending claim is always sent before any new poll.
        if (timing.sendDelay(System.currentTimeMillis(), timingStore.lastDispatch) == 0L) {
          if (pending != null) {
            sender.send(pending)
            queueActive = true
          } else if (
            timing.pollDelay(
              System.currentTimeMillis(),
              lastPollAt,
              charging,
              queueActive,
              timingStore.lastDispatch,
            ) == 0L
          ) {
            val response = api.call("/device/jobs")
            timingStore.sync(response)
            timing = timingStore.read()
            val jobs = response.getJSONArray("jobs")
            state.contact()
            lastPollAt = System.currentTimeMillis()
            // A non-empty batch marks the queue active, so pollDelay returns only the send delay
            // and the next poll follows soon after the queue drains.
            queueActive = jobs.length() > 0
            for (index in 0 until jobs.length()) {
              sender.prepare(jobs.getJSONObject(index))
            }
          }
        }
      }
      failures = 0
      retryAt = 0L
      val moment = System.currentTimeMillis()
      // Example: no pending claims, charging, last poll 2 s ago and no dispatch yet gives
      // pollDelay 5000 - 2000 = 3000 ms; with a heartbeat due in 60 s, the next cycle runs in 3 s.
      val work =
        if (JobStore.get(this).pendingClaims().isNotEmpty()) {
          timing.sendDelay(moment, timingStore.lastDispatch)
        } else {
          timing.pollDelay(
            moment,
            lastPollAt,
            charging,
            queueActive,
            timingStore.lastDispatch,
          )
        }
      val heartbeat =
        if (heartbeatVersion != timing.version) {
          0L
        } else {
          (timing.heartbeatSeconds * 1_000L - (moment - heartbeatAt))
            .coerceAtLeast(0L)
        }
      min(work, heartbeat)
    } catch (error: Exception) {
      state.error(error.message ?: error.javaClass.simpleName)
      // Capped at 6 so the backoff input stays bounded however long failures continue.
      failures = (failures + 1).coerceAtMost(6)
      val exponential = ReceiptRules.backoff(failures)
      // A longer server-requested wait overrides the exponential backoff.
      val retryAfter =
        if (error is ApiException) error.retryAfterSeconds * 1_000L else 0L
      // Up to one second of jitter on top of the backoff.
      val delay = max(exponential, retryAfter) + (0..1000).random()
      retryAt = System.currentTimeMillis() + delay
      delay
    }
    // The cap also applies to error delays, so a longer backoff is waited out through the retryAt
    // check in repeated short waits.
    schedule(min(30_000L, next))
  }

  private fun schedule(milliseconds: Long) {
    // Skips scheduling after onDestroy, when the shut-down executor would reject the task.
    if (active && !executor.isShutdown) {
      executor.schedule(::cycle, milliseconds, TimeUnit.MILLISECONDS)
    }
  }

  override fun onDestroy() {
    active = false
    executor.shutdownNow()
    if (wakeLock.isHeld) {
      wakeLock.release()
    }
    // If enabled is still true, the user did not stop the gateway, so the service reports that it
    // is waiting for a restart.
    state.prefs.edit()
      .putString(
        "connection",
        if (state.enabled) "Service interrupted; waiting for restart" else "Stopped",
      )
      .apply()
    ReportWorker.enqueue(this)
    super.onDestroy()
  }
}
