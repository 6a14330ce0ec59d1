/*
 * Keeps one test SMS request in SharedPreferences under a single key and drives it from creation
 * to a final status. create checks the input and saves the request as submission_unknown before
 * submit posts it. submit can be repeated while that status holds, with the same server, device
 * and token. refresh polls the stored request_id. Both submit and refresh pass the server reply
 * through applyReply, which checks it against the stored reference and IDs and then saves it.
 * canCreate allows a new test only once the last one is sent, delivered, failed or rejected and
 * not flagged for review.
 */
package com.ellebex.phone

import android.content.Context

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class TestMessages(context: Context) {
    private val prefs = context.getSharedPreferences("test_messages", Context.MODE_PRIVATE)
    /**
     * Returns null when nothing has been stored. The JSONObject constructor throws if the stored
     * text is malformed.
     */
    fun load(): JSONObject? = prefs.getString("last", null)?.let(::JSONObject)
    private fun save(value: JSONObject) {
        // commit writes synchronously and returns false on failure. Throwing here stops create
        // before submit, so nothing is posted without a saved record.
        if (!prefs.edit().putString("last", value.toString()).commit()) {
            throw IllegalStateException("Cannot save test request")
        }
    }
    /**
     * && binds tighter than ||. For example, "queued" gives false, and "delivered" with
     * needs_review true also gives false.
     */
    fun canCreate() = load().let { previous ->
        previous == null || previous.optString("status") in setOf("sent", "delivered", "failed", "rejected") && !previous.optBoolean("needs_review")
    }
    fun create(credentials: Credentials, to: String, body: String, token: String) {
        require(canCreate()) { "Refresh or retry the existing test first. Its outcome is still pending." }
        // Requires a plus sign, a nonzero first digit and 8 to 15 digits in total. The example has
        // 11 digits.
        require(Regex("""\+[1-9][0-9]{7,14}""").matches(to)) { "Use an international phone number, for example +14165550101" }
        require(body.isNotBlank() && body.length <= 1_600) { "Enter a message of 1–1600 characters" }
        // Only a SHA-256 hash of the token is kept. The random reference is what applyReply
        // matches replies against.
        val request = JSONObject()
            .put("origin", credentials.url).put("device_id", credentials.deviceId)
            .put("to", to).put("body", body)
            .put("reference", "phone-test-${UUID.randomUUID()}")
            .put("token_hash", tokenHash(token))
            .put("status", "submission_unknown").put("needs_review", false)
        // Saved before posting, so a crash or failed call leaves a submission_unknown record that
        // submit can retry with the same reference.
        save(request)
        submit(credentials, token)
    }
    fun submit(credentials: Credentials, token: String) {
        val request = checkNotNull(load()) { "No test request to retry" }
        // A retry must target the same server URL and device ID as the stored request.
        check(request.getString("origin") == credentials.url && request.getString("device_id") == credentials.deviceId)
        check(request.getString("token_hash") == tokenHash(token)) {
            "Use the original test token to retry this request. Its outcome must be resolved first."
        }
        // applyReply overwrites this status, so after a reply is accepted, only refresh can update
        // the request.
        check(request.getString("status") == "submission_unknown") { "This test has already been accepted by the server" }
        try {
            val payload = JSONObject()
                .put("device_id", request.getString("device_id"))
                .put("recipients", JSONArray().put(request.getString("to")))
                .put("message", request.getString("body"))
                .put("client_reference", request.getString("reference"))
            applyReply(request, GatewayApi(credentials.url, token).call("/messages", payload))
        } catch (error: Exception) {
            // Only these HTTP statuses mark the test rejected, which lets canCreate allow a new
            // one. Any other exception keeps submission_unknown so submit can be retried.
            if (error is ApiException && error.status in setOf(400, 401, 403, 404, 413)) {
                request.put("status", "rejected")
            }
            // The error text is stored even when the status is unchanged, and the exception is
            // rethrown after saving.
            request.put("detail", error.message ?: "Server response unavailable")
            save(request)
            throw error
        }
    }
    fun refresh(credentials: Credentials, token: String) {
        val request = checkNotNull(load()) { "No test message yet" }
        check(request.getString("origin") == credentials.url) { "This test belongs to another server" }
        check(request.getString("token_hash") == tokenHash(token)) { "This test was created with a different API token" }
        // optString gives an empty string when no ID is stored yet. The regex then fails, because
        // it needs at least one character.
        val requestId = request.optString("request_id")
        require(Regex("""[A-Za-z0-9_-]{1,100}""").matches(requestId)) {
            "Retry the original submission to check whether the server accepted it"
        }
        applyReply(request, GatewayApi(credentials.url, token).call("/requests/$requestId"))
    }
    private fun applyReply(request: JSONObject, reply: JSONObject) {
        // Nothing is written to request until the end, so a failed check or missing field leaves
        // the status and IDs as they were. When called from submit, its catch block still saves
        // the error detail.
        check(reply.getString("client_reference") == request.getString("reference")) { "Server returned a different test reference" }
        val requestId = reply.getString("request_id")
        check(Regex("""[A-Za-z0-9_-]{1,100}""").matches(requestId)) { "Invalid request ID from server" }
        // Once recorded, the request ID must stay the same on every later reply.
        check(!request.has("request_id") || request.getString("request_id") == requestId) { "Server returned a different request ID" }
        val messages = reply.getJSONArray("messages")
        // The payload has a single recipient, so exactly one message is expected back.
        check(messages.length() == 1) { "Unexpected recipient count from server" }
        val message = messages.getJSONObject(0)
        check(
            message.getString("to") == request.getString("to") &&
                message.getString("device_id") == request.getString("device_id"),
        )
        val messageId = message.getString("message_id")
        check(Regex("""[A-Za-z0-9_-]{1,100}""").matches(messageId)) { "Invalid message ID from server" }
        check(!request.has("message_id") || request.getString("message_id") == messageId) { "Server returned a different message ID" }
        val status = message.getString("status")
        // "rejected" is not accepted from the server. It is only set locally in submit.
        check(status in setOf("queued", "claimed", "sending", "sent", "delivered", "failed"))
        request.put("request_id", requestId).put("message_id", messageId)
            .put("status", status)
            .put("needs_review", message.optBoolean("needs_review"))
            .put("detail", if (message.isNull("error_message")) "" else message.optString("error_message"))
            .put("updated_at", System.currentTimeMillis())
        save(request)
    }
    /**
     * Produces 64 lowercase hex characters.
     */
    private fun tokenHash(token: String) = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray()).joinToString("") { "%02x".format(it) }
}
