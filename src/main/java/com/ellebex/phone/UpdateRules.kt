/*
 * Validates APK download paths and accepts builds with a higher version code and a supported SDK.
 */
package com.ellebex.phone

object UpdateRules {
    fun validPath(path: String) = Regex("""/downloads/android/sms-gateway-[0-9]+\.[0-9]+\.[0-9]+\.apk""").matches(path)
    fun newer(code: Int, current: Int, minSdk: Int, sdk: Int) = code > current && minSdk <= sdk
}
