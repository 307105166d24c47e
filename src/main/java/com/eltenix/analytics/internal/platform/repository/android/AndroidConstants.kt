package com.eltenix.analytics.internal.platform.repository.android

import android.os.Build
import java.io.File
import java.util.TimeZone

/**
 * Device facts that need no Context: build constants, time zone and root check.
 */
internal class AndroidConstants {

    companion object {
        private const val MILLIS_IN_SECOND = 1000
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su", "/su/bin/su"
        )
    }

    /**
     * The Android release, for example "14".
     */
    fun getDeviceVersionKey(): String = Build.VERSION.RELEASE.orEmpty()

    fun getManufacturer(): String = Build.MANUFACTURER.orEmpty()

    fun getModel(): String = Build.MODEL.orEmpty()

    /**
     * Offset of the default time zone from UTC now, in seconds (daylight saving included).
     */
    fun getTimezoneOffset(): Int =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / MILLIS_IN_SECOND

    /**
     * Rooted when the build is signed with test keys or an su binary is present.
     */
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }
}
