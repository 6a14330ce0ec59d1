/*
 * Fetches app update metadata from a gateway origin and downloads the matching APK into the cache
 * directory, checking it at each step. Call latest first to get an AppRelease, then pass it to
 * download. Download streams the body into a pending file while feeding a SHA-256 digest and
 * enforcing a size cap. It then checks the archive with PackageManager: package name, version,
 * minimum SDK and signing certificates must match the metadata and the installed app. Only then is
 * the pending file renamed to the final APK.
 */
package com.ellebex.phone

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class AppUpdates(private val context: Context) {
    fun latest(origin: String): AppRelease {
        val json = GatewayApi(origin).call("/app-release")
        // Metadata meant for another application ID is rejected before any other field is parsed.
        require(json.getString("package_name") == "com.ellebex.phone") { "Update is for a different application" }
        val release = AppRelease(json.getInt("version_code"), json.getString("version_name"), json.getString("apk_path"), json.getString("sha256"), json.getLong("size_bytes"), json.getInt("min_sdk"), json.optString("release_notes"))
        // The hash must be 64 lowercase hex characters, because download compares it as a string
        // with the lowercase output of hex(). The size must lie between 1 and MAX_BYTES, which is
        // 52,428,800 bytes.
        require(UpdateRules.validPath(release.path) && release.sha256.matches(Regex("[a-f0-9]{64}")) && release.size in 1..MAX_BYTES) { "Invalid app update metadata" }
        return release
    }

    fun download(origin: String, release: AppRelease): File {
        // Re-checked here because download accepts any AppRelease, not only one returned by
        // latest.
        require(UpdateRules.newer(release.code, 3, release.minSdk, Build.VERSION.SDK_INT)) { "This update is not newer or needs a newer Android version" }
        require(UpdateRules.validPath(release.path))
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val output = File(directory, "gateway-update.apk")
        // The pending file keeps an earlier verified APK untouched until every check below has
        // passed.
        val partial = File(directory, "gateway-update.pending.apk")
        val connection = URL(origin.gatewayUrl() + release.path).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            require(connection.responseCode == 200) { "APK download failed: HTTP ${connection.responseCode}" }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                partial.outputStream().use { file ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before each write, so the chunk that pushes the total
                        // past the declared size or the cap is never written to disk.
                        check(total <= release.size && total <= MAX_BYTES) { "APK exceeds its expected size" }
                        file.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                }
            }
            // A short body ends the loop normally but fails here. For example, a declared size of
            // 1000 with 900 bytes received leaves total unequal to size.
            check(total == release.size && digest.digest().hex() == release.sha256) { "APK checksum verification failed" }
            verifyPackage(partial, release)
            // Any earlier APK is removed first, because File.renameTo may fail when the target
            // already exists.
            if (output.exists()) check(output.delete())
            check(partial.renameTo(output)) { "Cannot save downloaded APK" }
            return output
        } finally {
            connection.disconnect()
            // After a successful rename the pending file no longer exists, so this delete only
            // matters when an error occurred.
            partial.delete()
        }
    }

    private fun verifyPackage(file: File, release: AppRelease) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val downloaded = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: error("Downloaded APK is invalid")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode else {
            @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        }
        check(downloaded.packageName == context.packageName && code == release.code.toLong()) { "APK version or application ID does not match" }
        check(downloaded.versionName == release.version && downloaded.applicationInfo?.minSdkVersion == release.minSdk) { "APK version or Android requirement differs from the update metadata" }
        // The certificate hash sets must match, and the non-empty check stops two empty sets from
        // counting as a match.
        check(signers(downloaded) == signers(installed) && signers(installed).isNotEmpty()) { "APK signing key differs from the installed app" }
    }

    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else {
            @Suppress("DEPRECATION") info.signatures
        }
        // Each signer certificate is hashed separately, and a null array gives an empty set.
        return signatures?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }?.toSet()
            ?: emptySet()
    }

    /**
     * Gives two lowercase hex digits per byte, unsigned, so byte -1 becomes "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_BYTES = 50L * 1024 * 1024
    }
}
