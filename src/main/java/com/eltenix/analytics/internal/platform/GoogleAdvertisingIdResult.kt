/*
 * Carries either the Google token with its limit-ad-tracking flag or the failure message, which
 * may be null.
 */
package com.eltenix.analytics.internal.platform

/**
 * What the Google advertising module answered.
 */
internal sealed class GoogleAdvertisingIdResult {

    data class AdvertisingId(
        val token: String,
        val isLimitAdTrackingEnabled: Boolean
    ) : GoogleAdvertisingIdResult()

    data class ExceptionData(val message: String?) : GoogleAdvertisingIdResult()
}
