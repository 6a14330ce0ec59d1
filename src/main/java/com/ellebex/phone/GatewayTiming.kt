/*
 * Holds server-supplied intervals in seconds, checked on construction, and turns them into
 * millisecond waits. sendDelay spaces messages after the last dispatch. pollDelay waits out the
 * idle interval, which depends on charging, unless the queue is active or no poll has happened
 * yet.
 */
package com.ellebex.phone

import kotlin.math.max

data class GatewayTiming(
  val version: Int = 0,
  val pollChargingSeconds: Int = 5,
  val pollBatterySeconds: Int = 30,
  val messageIntervalSeconds: Int = 5,
  val heartbeatSeconds: Int = 120,
) {
  init {
    require(version >= 0)
    require(pollChargingSeconds in 1..3600)
    require(pollBatterySeconds in 1..3600)
    require(messageIntervalSeconds in 0..3600)
    require(heartbeatSeconds in 30..3600)
  }

  fun idleMillis(charging: Boolean): Long =
    1_000L * if (charging) pollChargingSeconds else pollBatterySeconds

  fun sendDelay(now: Long, lastDispatch: Long): Long =
    if (lastDispatch > 0) {
      (1_000L * messageIntervalSeconds - (now - lastDispatch).coerceAtLeast(0)).coerceAtLeast(0)
    } else {
      0L
    }

  fun pollDelay(
    now: Long,
    lastPoll: Long,
    charging: Boolean,
    queueActive: Boolean,
    lastDispatch: Long,
  ): Long {
    val poll = if (queueActive || lastPoll <= 0L) 0L else {
      (idleMillis(charging) - (now - lastPoll).coerceAtLeast(0)).coerceAtLeast(0L)
    }
    // A poll is never allowed sooner than the next permitted send.
    return max(poll, sendDelay(now, lastDispatch))
  }
}
