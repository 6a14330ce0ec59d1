package com.ellebex.phone

/**
 * Update metadata. latest() validates path, sha256 and size before returning it.
 */
data class AppRelease(val code: Int, val version: String, val path: String, val sha256: String, val size: Long, val minSdk: Int, val notes: String)
