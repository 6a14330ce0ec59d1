package com.ellebex.phone

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val built = File("target/stub/sms-gateway-1.1.0.apk")

    private fun refused(vararg options: Pair<String, String>, signer: String = "0102", change: (File) -> Unit = {}): String? {
        val apk = File.createTempFile("update", ".apk").also { built.copyTo(it, overwrite = true) }
        val gateway = Gateway("apk" to apk.path, *options)
        ScreenTest.sign(gateway.app, built, signer)
        val updates = AppUpdates(gateway.app)
        return runCatching {
            val release = updates.latest(gateway.url)
            change(apk)
            updates.download(gateway.url, release)
        }.exceptionOrNull()?.message
    }

    @Test
    fun metadataSizeChecksumAndSignerChecks() {
        assertEquals("Update is for a different application", refused("apk-package" to "com.example.other"))
        assertEquals("Invalid app update metadata", refused("apk-version-name" to "1.1"))
        assertEquals("This update is not newer or needs a newer Android version", refused("apk-version-code" to "3"))
        assertEquals("This update is not newer or needs a newer Android version", refused("apk-min-sdk" to "36"))
        // The file changes on the server after its metadata was read.
        assertEquals("APK exceeds its expected size", refused { it.appendBytes(byteArrayOf(0)) })
        assertEquals("APK checksum verification failed", refused { it.writeBytes(it.readBytes().also { bytes -> bytes[0] = 1 }) })
        assertEquals("APK signing key differs from the installed app", refused(signer = "0a0b"))
        assertEquals(null, refused())
    }
}
