/*
 * Supplies device facts for IDeviceRepository, mostly by forwarding to AndroidConstants,
 * AndroidContextAPI or ElteNixUdid without caching. Screen size and resolution are derived from
 * the window resolution and display metrics. When no hardware check settles the device type, the
 * computed screen diagonal chooses it.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.android.Resolution
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal class DeviceRepository(
    private val androidConstants: AndroidConstants,
    private val androidContextAPI: AndroidContextAPI,
    private val elteNixUdid: ElteNixUdid
) : IDeviceRepository {

    companion object {
        private const val ANDROID_OS_KEY = "Android"
        private const val DEFAULT_DENSITY = 160f

        private const val TEN_DECIMAL = 10.0
        private const val TWO_DECIMAL = 2.0
    }

    /**
     * Bands are tested top-down: exactly 0 is UNKNOWN, (0, 2] is WATCH and (2, 7] is PHONE. Since
     * PHONE already takes everything up to 7, TABLET in practice covers (7, 20], and anything else
     * becomes TV.
     */
    private fun deviceByScreen(): DeviceType {
        val deviceInches = getScreenInches()
        return when {
            deviceInches == 0.0 -> DeviceType.UNKNOWN
            deviceInches <= 2 && deviceInches > 0 -> DeviceType.WATCH
            deviceInches <= 7 && deviceInches > 2 -> DeviceType.PHONE
            deviceInches <= 20.0 && deviceInches > 3 -> DeviceType.TABLET
            else -> DeviceType.TV
        }
    }

    /**
     * multiplier is 10^2 = 100, so 6.5795 becomes 657.95, rounds to 658 and divides back to 6.58.
     */
    private fun round(number: Double): Double {
        val multiplier = TEN_DECIMAL.pow(TWO_DECIMAL).toLong()
        return (number * multiplier).roundToLong().toDouble() / multiplier
    }

    /**
     * The first true check wins. A simulator is reported as SIMULATOR even if it also shows watch
     * or TV traits, and a hinge-angle sensor means PHONE whatever the screen size.
     */
    override fun getDeviceType(): Int {
        return when {
            androidContextAPI.isSimulator() -> DeviceType.SIMULATOR
            androidContextAPI.isWatch() -> DeviceType.WATCH
            androidContextAPI.hasSensorHingeAngle() -> DeviceType.PHONE
            androidContextAPI.isTV() -> DeviceType.TV
            // detect tablet, phone
            else -> deviceByScreen()
        }.getType()
    }

    /**
     * Applies Pythagoras to the physical width and height: 1080x2400 px at 400 DPI on both axes
     * gives 2.7² + 6² = 43.29, whose root 6.5795 rounds to 6.58.
     */
    override fun getScreenInches(): Double {
        val screenResolution = androidContextAPI.getWindowServiceScreenResolution()
        val x =
            Math.pow((screenResolution.getX().toDouble() / androidContextAPI.getMetricsXDPI()), TWO_DECIMAL)
        val y =
            Math.pow((screenResolution.getY().toDouble() / androidContextAPI.getMetricsYDPI()), TWO_DECIMAL)
        return round(sqrt(x + y))
    }

    /**
     * The longer side comes first, so orientation does not change the result: a portrait 1080x2400
     * screen yields 2400x1080.
     */
    override fun getScreenResolution(): String {
        val screenResolution = androidContextAPI.getWindowServiceScreenResolution()
        val resolution = Resolution(
            x = max(screenResolution.getX(), screenResolution.getY()),
            y = min(screenResolution.getX(), screenResolution.getY())
        )
        return "${resolution.getX()}x${resolution.getY()}"
    }

    override fun getAndroidId(): String {
        return androidContextAPI.getAndroidId()
    }

    override fun getDeviceVersionKey(): String {
        return androidConstants.getDeviceVersionKey()
    }

    override fun getEltenixUDID(): String {
        return elteNixUdid.getCustomUDID()
    }

    override fun getLanguage(): String {
        return androidContextAPI.getLocale()
    }

    override fun getMacAddress(): String {
        return androidContextAPI.getMacAddress()
    }

    override fun getManufacturer(): String {
        return androidConstants.getManufacturer()
    }

    override fun getModel(): String {
        return androidConstants.getModel()
    }

    override fun getODIN(): String {
        return androidContextAPI.getODIN()
    }

    override fun getOsKey(): String {
        return ANDROID_OS_KEY
    }

    /**
     * Multiplies the density factor by the 160 baseline and truncates: 2.625 gives 420.
     */
    override fun getScreenDPI(): Int {
        return (androidContextAPI.getMetricsDensity() * DEFAULT_DENSITY).toInt()
    }

    override fun getTimezoneOffset(): Int {
        return androidConstants.getTimezoneOffset()
    }

    override fun getUserAgent(): String {
        return androidContextAPI.getUserAgent()
    }

    override fun isRooted(): Boolean {
        return androidConstants.isRooted()
    }
}
