/*
 * Stand-in for the gateway server, which can't be had here: a small in-memory HTTPS server on
 * localhost that serves only the paths the phone app calls. The user's API token queues test
 * messages and reads their requests; one device, with its own token, claims them as jobs, reports
 * their statuses and sends heartbeats; /app-release offers an apk file given as an option.
 * Options (--name value): port, keystore, password, device-id, device-token, api-token, rate-limit
 * (requests a minute), timing-version, poll-charging-seconds, poll-battery-seconds,
 * message-interval-seconds, heartbeat-seconds, apk, apk-package, apk-version-code,
 * apk-version-name, apk-min-sdk, release-notes.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class GatewayServer(private val options: Map<String, String>) {
    private class Failure(val status: Int, val code: String, message: String, val retryAfter: Long = 0) : Exception(message)

    private class Message(val id: String, val to: String, val body: String) {
        var status = "queued"
        var claim = ""
        var authorized = false
        var needsReview = false
        var error: String? = null
    }

    private class Request(val id: String, val reference: String, val messages: List<Message>)

    val deviceId = options["device-id"] ?: "phone-1"
    val deviceToken = options["device-token"] ?: UUID.randomUUID().toString()
    val apiToken = options["api-token"] ?: UUID.randomUUID().toString()

    /** Authenticated requests allowed in any 60 seconds; more are answered 429 with Retry-After. */
    @Volatile var rateLimit = options["rate-limit"]?.toInt() ?: Int.MAX_VALUE
    var lastHeartbeat: JSONObject? = null
        private set

    private val messages = HashMap<String, Message>()
    private val requests = HashMap<String, Request>()
    private val references = HashMap<String, Request>()
    private val recent = ArrayDeque<Long>()
    private val server: HttpsServer

    init {
        val password = (options["password"] ?: "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(options["keystore"] ?: "target/stub/localhost.p12").inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), options["port"]?.toInt() ?: 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): Int {
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun settings() = JSONObject()
        .put("version", number("timing-version", 1))
        .put("poll_charging_seconds", number("poll-charging-seconds", 5))
        .put("poll_battery_seconds", number("poll-battery-seconds", 30))
        .put("message_interval_seconds", number("message-interval-seconds", 5))
        .put("heartbeat_seconds", number("heartbeat-seconds", 120))

    private fun number(option: String, default: Int) = options[option]?.toInt() ?: default

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, reply) = try {
            if (exchange.requestMethod == "GET" && path == releasePath()) {
                return send(exchange, 200, File(options.getValue("apk")).readBytes(), "application/vnd.android.package-archive")
            }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(this) { 200 to route(exchange.requestMethod, path, exchange.requestHeaders.getFirst("Authorization"), body) }
        } catch (failure: Failure) {
            if (failure.retryAfter > 0) exchange.responseHeaders.add("Retry-After", failure.retryAfter.toString())
            failure.status to JSONObject().put("error", JSONObject().put("code", failure.code).put("message", failure.message))
        } catch (error: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "BAD_REQUEST").put("message", error.message ?: "Bad request"))
        }
        send(exchange, status, reply.toString().toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, authorization: String?, body: JSONObject): JSONObject {
        val jobStatus = Regex("/device/jobs/([^/]+)/status").matchEntire(path)
        return when {
            method == "GET" && path == "/app-release" -> release()
            method == "POST" && path == "/messages" -> { authorize(authorization, apiToken); queue(body) }
            method == "GET" && path.startsWith("/requests/") -> {
                authorize(authorization, apiToken)
                view(requests[path.removePrefix("/requests/")] ?: throw Failure(404, "NOT_FOUND", "Unknown request"))
            }
            method == "GET" && path == "/device/jobs" -> { authorize(authorization, deviceToken); claim() }
            method == "POST" && jobStatus != null -> { authorize(authorization, deviceToken); update(jobStatus.groupValues[1], body) }
            method == "POST" && path == "/device/heartbeat" -> {
                authorize(authorization, deviceToken)
                lastHeartbeat = body.put("received_at", System.currentTimeMillis())
                JSONObject().put("settings", settings())
            }
            else -> throw Failure(404, "NOT_FOUND", "No such path: $method $path")
        }
    }

    private fun authorize(authorization: String?, token: String) {
        if (authorization != "Bearer $token") throw Failure(401, "UNAUTHORIZED", "Missing or wrong bearer token")
        val now = System.currentTimeMillis()
        while (recent.isNotEmpty() && recent.first() <= now - 60_000) recent.removeFirst()
        if (recent.size >= rateLimit) {
            val wait = recent.firstOrNull()?.let { (it + 60_000 - now + 999) / 1000 } ?: 60
            throw Failure(429, "RATE_LIMITED", "Too many requests", wait)
        }
        recent.addLast(now)
    }

    private fun queue(body: JSONObject): JSONObject {
        val reference = body.optString("client_reference")
        references[reference]?.let { return view(it) }
        if (body.optString("device_id") != deviceId) throw Failure(400, "UNKNOWN_DEVICE", "Unknown device")
        val recipients = body.optJSONArray("recipients") ?: JSONArray()
        val numbers = (0 until recipients.length()).map { recipients.optString(it) }
        if (numbers.isEmpty() || numbers.any { !Regex("""\+[1-9][0-9]{7,14}""").matches(it) }) {
            throw Failure(400, "INVALID_RECIPIENTS", "Recipients must be international phone numbers")
        }
        val text = body.optString("message")
        if (text.isBlank()) throw Failure(400, "INVALID_MESSAGE", "The message is empty")
        val request = Request(id(), reference, numbers.map { Message(id(), it, text) })
        request.messages.forEach { messages[it.id] = it }
        requests[request.id] = request
        if (reference.isNotEmpty()) references[reference] = request
        return view(request)
    }

    private fun view(request: Request) = JSONObject()
        .put("request_id", request.id).put("client_reference", request.reference)
        .put("messages", JSONArray(request.messages.map {
            JSONObject().put("message_id", it.id).put("to", it.to).put("device_id", deviceId).put("status", it.status)
                .put("needs_review", it.needsReview).put("error_message", it.error ?: JSONObject.NULL)
        }))

    private fun claim(): JSONObject {
        val jobs = messages.values.filter { it.status == "queued" }.map {
            it.status = "claimed"
            it.claim = id()
            it.authorized = false
            JSONObject().put("message_id", it.id).put("claim_token", it.claim).put("to", it.to).put("message", it.body)
        }
        return JSONObject().put("jobs", JSONArray(jobs)).put("settings", settings())
    }

    private fun update(id: String, body: JSONObject): JSONObject {
        val message = messages[id] ?: throw Failure(404, "NOT_FOUND", "Unknown message")
        if (body.optString("claim_token") != message.claim) throw Failure(409, "STALE_CLAIM", "This claim no longer owns the message")
        val status = body.optString("status")
        val allowed = when (status) {
            "sending", "failed" -> message.status in setOf("claimed", "sending")
            // A send result can still arrive after the phone reported it unknown.
            "sent" -> message.status == "sending" || message.status == "failed" && message.needsReview
            "delivered" -> message.status == "sent"
            else -> throw Failure(400, "INVALID_STATUS", "Unknown status $status")
        }
        if (!allowed) throw Failure(409, "INVALID_TRANSITION", "A message that is ${message.status} cannot become $status")
        message.status = status
        when (status) {
            "sending" -> return JSONObject().put("send_authorized", !message.authorized).also { message.authorized = true }
            "failed" -> {
                message.error = body.optString("error_message")
                message.needsReview = body.optString("error_code") == "SEND_RESULT_UNKNOWN"
            }
            "sent" -> { message.error = null; message.needsReview = false }
        }
        return JSONObject().put("status", status)
    }

    private fun release(): JSONObject {
        val apk = File(options["apk"] ?: throw Failure(404, "NO_RELEASE", "No app release is published"))
        val bytes = apk.readBytes()
        return JSONObject()
            .put("package_name", options["apk-package"] ?: "com.ellebex.phone")
            .put("version_code", number("apk-version-code", 4))
            .put("version_name", versionName())
            .put("apk_path", releasePath())
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("size_bytes", bytes.size)
            .put("min_sdk", number("apk-min-sdk", 26))
            .put("release_notes", options["release-notes"] ?: "")
    }

    private fun versionName() = options["apk-version-name"] ?: "1.1.0"

    private fun releasePath() = if (options["apk"] == null) null else "/downloads/android/sms-gateway-${versionName()}.apk"

    private fun id() = UUID.randomUUID().toString()
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { (name, value) -> name.removePrefix("--") to value }
    val server = GatewayServer(options)
    val port = server.start()
    println("Gateway stub at https://localhost:$port")
    println("Device ID ${server.deviceId}, device token ${server.deviceToken}, API token ${server.apiToken}")
}
