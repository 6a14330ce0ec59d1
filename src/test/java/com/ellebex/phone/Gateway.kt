package com.ellebex.phone

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import stubs.GatewayServer

/**
 * The stub server started in the test JVM, with this phone registered at it, WorkManager's test
 * instance and an empty job store (a singleton that outlives each test).
 */
class Gateway(vararg options: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication() as GatewayApplication
    val server = GatewayServer(mapOf("device-token" to "device-secret", "api-token" to "api-secret", *options))
    val url = "https://localhost:${server.start()}"
    val credentials = Credentials(url, "device-secret", server.deviceId)
    val device = GatewayApi(url, "device-secret")
    val user = GatewayApi(url, "api-secret")

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        CredentialStore(app).save(credentials)
        JobStore.get(app).writableDatabase.run { execSQL("DELETE FROM events"); execSQL("DELETE FROM jobs") }
    }

    /** Queues one message for this phone through the user's API and answers the request ID. */
    fun queue(body: String = "Hello from the gateway", to: String = "+14165550101"): String = user.call(
        "/messages",
        JSONObject().put("device_id", server.deviceId).put("recipients", JSONArray().put(to)).put("message", body),
    ).getString("request_id")

    /** The request's one message as the server shows it now. */
    fun message(requestId: String): JSONObject = user.call("/requests/$requestId").getJSONArray("messages").getJSONObject(0)

    /** The phone claims the queued messages, as a poll does. */
    fun claim(): List<JSONObject> = device.call("/device/jobs").getJSONArray("jobs").let { jobs -> (0 until jobs.length()).map(jobs::getJSONObject) }

    /** Queues one message, lets the phone claim it, changed as given, and send it; answers the request ID and the phone's job. */
    fun send(change: (JSONObject) -> Unit = {}): Pair<String, LocalJob> {
        val request = queue()
        val job = claim().single().also(change)
        val store = JobStore.get(app)
        SmsSender(app, device).apply { prepare(job) }.send(store.find(job.getString("message_id"))!!)
        return request to store.find(job.getString("message_id"))!!
    }

    /** A default SMS SIM, the SEND_SMS grant and the gateway switched on. */
    fun phoneReady() {
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        RuntimeState(app).enabled = true
    }

    fun sms() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(SIM))

    companion object {
        const val SIM = 1
    }
}

/** Waits for work on the app's own threads, running the main looper meanwhile. */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun View.views(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

fun Activity.texts() = window.decorView.views().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.field(hint: String) = window.decorView.views().filterIsInstance<EditText>().single { it.hint == hint }

fun Activity.button(label: String) = window.decorView.views().filterIsInstance<Button>().single { it.text == label }
