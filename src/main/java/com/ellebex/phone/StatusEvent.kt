/*
 * Immutable record pairing a sequence number and job id with a JSON payload.
 */
package com.ellebex.phone

import org.json.JSONObject

data class StatusEvent(
    val sequence: Long,
    val jobId: String,
    val payload: JSONObject,
)
