/*
 * Pure helpers for per-part receipt bitmasks, claim recovery and retry delays.
 */
package com.ellebex.phone

object ReceiptRules {
    // Bitmask with one bit set per message part.
    fun mask(total: Int): Long { require(total in 1..63); return (1L shl total) - 1L }
    fun add(bits: Long, part: Int, total: Int): Long { require(part in 0 until total); return bits or (1L shl part) }
    fun complete(bits: Long, total: Int) = bits == mask(total)
    fun canRecoverClaim(serverAuthorized: Boolean, localPhase: String) = serverAuthorized && localPhase == "prepared"
    /**
     * Doubles from 5 s: 0 failures give 5,000 ms and 3 give 40,000 ms. At 6 or more, 320,000 ms is
     * capped to 300,000 ms.
     */
    fun backoff(failures: Int): Long = (5_000L * (1L shl failures.coerceIn(0, 6))).coerceAtMost(5 * 60_000L)
}
