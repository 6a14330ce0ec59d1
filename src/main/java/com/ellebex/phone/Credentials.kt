package com.ellebex.phone

/**
 * url is the server origin as gatewayUrl() gives it; token is the device token.
 */
data class Credentials(val url: String, val token: String, val deviceId: String)
