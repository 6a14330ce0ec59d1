/*
 * Holds one jobs row, in column order, as built by JobStore.find.
 */
package com.ellebex.phone

data class LocalJob(val id: String, val claim: String, val to: String, val body: String, val phase: String,
    val total: Int, val sent: Long, val delivered: Long, val created: Long, val error: String)
