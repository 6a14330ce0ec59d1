/*
 * Robolectric tests of MainActivity's screen. Each test first prepares state through the Gateway
 * helper and the app's stores, then builds a fresh activity with start(). It finds views by their
 * label, clicks them, and checks what the app stored, which services and activities it started,
 * and which texts it shows. Work that finishes after start is polled for with await rather than
 * asserted at once. The companion's sign prepares the package manager so the update flow finds
 * matching signers.
 */
package com.ellebex.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * Builds MainActivity through create, start and resume and returns it; every call gives a new
     * activity, so tests share no views.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showsEveryPart() {
        val texts = start().texts()
        val app = RuntimeEnvironment.getApplication()
        // The gateway switch label is read from resources and the rest are literal texts; passing
        // the part as the assertion message makes a failure name the missing text.
        for (part in listOf("Registration", "Gateway", app.getString(R.string.enable_gateway), "Status", "Test message", "App update", "Install")) {
            assertTrue(part, part in texts)
        }
    }

    @Test
    fun registrationSavesCredentialsAndRefusesHttp() {
        val activity = start()
        activity.field("Server URL (https://…)").setText("http://gateway.example.com")
        activity.field("Device ID").setText("phone-1")
        activity.field("Device token").setText("secret")
        activity.button("Save").performClick()
        // The http address is refused: a message starting with the https hint appears and
        // CredentialStore keeps nothing, so load() is null.
        assertTrue(activity.texts().any { it.startsWith("Enter the server as an https:// address") })
        assertNull(CredentialStore(activity).load())

        activity.field("Server URL (https://…)").setText(" https://gateway.example.com/ ")
        activity.button("Save").performClick()
        assertEquals(Credentials("https://gateway.example.com", "secret", "phone-1"), CredentialStore(activity).load())
    }

    @Test
    fun switchStartsTheServiceInTheForegroundAndStopsIt() {
        val gateway = Gateway()
        // SEND_SMS and POST_NOTIFICATIONS are granted on the application before the activity is
        // built and the switch is clicked.
        shadowOf(gateway.app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        val activity = start()
        val switch = activity.button(activity.getString(R.string.enable_gateway))
        switch.performClick()
        assertTrue(RuntimeState(activity).enabled)
        // nextStartedService takes the recorded intent off the shadow's queue; Robolectric does
        // not run the service, so the test builds it from that intent with start ID 1.
        val started = shadowOf(activity).nextStartedService
        assertEquals(GatewayService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(GatewayService::class.java, started).create().startCommand(0, 1)
        try {
            // A recorded foreground notification shows the service called startForeground on this
            // start.
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            // The second click turns the gateway off; its intent goes to the same service instance
            // as start ID 2, which must end in stopSelf and a disabled RuntimeState.
            switch.performClick()
            val stop = shadowOf(activity).nextStartedService
            service.withIntent(stop).startCommand(0, 2)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertFalse(RuntimeState(activity).enabled)
        } finally {
            // Destroying in finally tears the service down even when an assertion above fails.
            service.destroy()
        }
    }

    @Test
    fun statusReadsTheStores() {
        // Timing revision 3 and a message interval of 0 are set, and the heartbeat and recorded
        // contact exist before the activity starts, so the status shows a last-contact time.
        val gateway = Gateway("timing-version" to "3", "message-interval-seconds" to "0")
        gateway.device.heartbeat(gateway.app, gateway.credentials)
        RuntimeState(gateway.app).contact()
        val activity = start()
        await("the status") { activity.texts().any { "Timing revision 3" in it } }
        val status = activity.texts().single { "Timing revision 3" in it }
        assertTrue(status, status.startsWith("Connected\nLast server contact: "))
        assertFalse(status, "contact: none" in status)
        assertTrue(status, activity.getString(R.string.messages_sent, 0) in status)
        // Poll 5 and 30 s and heartbeat 120 s are not set by this test, and the interval of 0 is
        // shown as "immediate".
        assertTrue(status, "Poll every 5 s when charging, 30 s on battery; message interval immediate; heartbeat every 120 s" in status)
    }

    @Test
    fun installsAnUpdate() {
        val apk = File("target/stub/sms-gateway-1.1.0.apk").absoluteFile
        val gateway = Gateway("apk" to apk.path, "release-notes" to "Faster polling")
        // The downloaded archive gets signer "0102", the same as the installed app.
        sign(gateway.app, apk, "0102")
        val activity = start()
        activity.button("Check").performClick()
        // Version name 1.1.0, code 4 and the notes on the next line come from the release that
        // Check fetched.
        await("the release") { activity.texts().contains("Version 1.1.0 (4)\nFaster polling") }
        activity.button("Install").performClick()
        await("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI under authority com.ellebex.phone.updates, not a file
        // path, and needs the read grant to open it.
        assertEquals("content://com.ellebex.phone.updates/updates/gateway-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file behind that URI must be byte for byte the apk that was offered.
        assertTrue(apk.readBytes().contentEquals(File(activity.cacheDir, "updates/gateway-update.apk").readBytes()))
    }

    companion object {
        /** Gives the installed app signer "0102" and the apk, once downloaded, the given signer. */
        fun sign(app: Application, apk: File, signer: String) {
            // Builds a SigningInfo holding one signature from the hex string, set through its
            // Robolectric shadow.
            fun signing(hex: String) = Shadow.newInstanceOf(SigningInfo::class.java).also {
                Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex)))
            }
            val packages = shadowOf(app.packageManager)
            // The installed package's own PackageInfo is changed in place, so the app sees signer
            // 0102 for itself.
            packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("0102")
            val archive = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signing(signer) }
            // The real apk is parsed and only its signingInfo replaced, and the result is
            // registered for the pending download path, so only a lookup of that path gets the
            // chosen signer.
            packages.setPackageArchiveInfo(File(app.cacheDir, "updates/gateway-update.pending.apk").path, archive)
        }
    }
}
