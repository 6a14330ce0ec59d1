package com.ellebex.phone

import android.content.Context
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The one normalisation of a server origin: trimmed, without a trailing slash, and only as an
 * https:// URL with a host.
 */
fun String.gatewayUrl(): String {
    val url = trim().removeSuffix("/")
    val uri = runCatching { URI(url) }.getOrNull()
    require(uri != null && uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()) {
        "Enter the server as an https:// address, for example https://gateway.example.com"
    }
    return url
}

/**
 * JSON calls to the gateway server, with the token (if any) as a bearer token. A reply other than
 * 2xx throws ApiException with the server's error code, message and Retry-After.
 */
class GatewayApi(origin: String, private val token: String? = null) {
    private val origin = origin.gatewayUrl()

    fun call(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(origin + path).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val ok = status in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            if (ok) return JSONObject(text)
            val error = runCatching { JSONObject(text).getJSONObject("error") }.getOrNull()
            throw ApiException(
                status,
                error?.optString("code").orEmpty().ifEmpty { "HTTP_$status" },
                error?.optString("message").orEmpty().ifEmpty { "Server answered HTTP $status" },
                connection.getHeaderField("Retry-After")?.trim()?.toIntOrNull() ?: 0,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reports this phone and the timing revision it holds; the reply's settings are stored at once.
     */
    fun heartbeat(context: Context, credentials: Credentials) {
        val timing = TimingStore(context)
        val state = JSONObject().put("device_id", credentials.deviceId).put("timing_version", timing.read().version)
        timing.sync(call("/device/heartbeat", state))
    }
}
