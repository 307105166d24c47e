package com.eltenix.analytics.internal.platform.repository.android

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import com.eltenix.analytics.internal.utils.digestHex
import java.net.NetworkInterface
import java.util.Locale

/**
 * Device facts read through the Context: features, screen metrics and identifiers.
 */
internal class AndroidContextAPI(private val context: Context) {

    companion object {
        private const val WIFI_INTERFACE = "wlan0"
    }

    /**
     * True on the stock emulators (generic/goldfish/ranchu builds).
     */
    fun isSimulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")

    fun isWatch(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

    /**
     * Foldables report a hinge angle sensor (API 30 and later).
     */
    fun hasSensorHingeAngle(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        return sensorManager?.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) != null
    }

    fun isTV(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * The full display size in pixels, system bars included, in the current orientation.
     */
    @Suppress("DEPRECATION")
    fun getWindowServiceScreenResolution(): Resolution {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return Resolution(metrics.widthPixels, metrics.heightPixels)
    }

    fun getMetricsXDPI(): Float = context.resources.displayMetrics.xdpi

    fun getMetricsYDPI(): Float = context.resources.displayMetrics.ydpi

    fun getMetricsDensity(): Float = context.resources.displayMetrics.density

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * The default locale as a language tag, for example "en-US".
     */
    fun getLocale(): String = Locale.getDefault().toLanguageTag()

    /**
     * The Wi-Fi hardware address as "aa:bb:..", or empty when the interface is missing or hidden.
     */
    fun getMacAddress(): String {
        val address = try {
            NetworkInterface.getByName(WIFI_INTERFACE)?.hardwareAddress
        } catch (e: Exception) {
            null
        } ?: return ""
        return address.joinToString(":") { "%02x".format(it) }
    }

    /**
     * ODIN-1: the SHA-1 of the Android id in lower-case hex; empty without an Android id.
     */
    fun getODIN(): String {
        val androidId = getAndroidId()
        if (androidId.isEmpty()) return ""
        return androidId.digestHex("SHA-1")
    }

    /**
     * The HTTP user agent of the VM, for example "Dalvik/2.1.0 (Linux; U; Android 14; Pixel 8)".
     */
    fun getUserAgent(): String = System.getProperty("http.agent").orEmpty()
}
