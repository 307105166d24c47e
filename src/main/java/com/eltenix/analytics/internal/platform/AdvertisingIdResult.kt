/*
 * Folds the Google and Huawei answers into one result: a token with its limit-ad-tracking flag, or
 * NoAdvertisingId.
 */
package com.eltenix.analytics.internal.platform

/**
 * The advertising id of the device's platform (Google or Huawei), or none.
 */
internal sealed class AdvertisingIdResult {

    data class AdvertisingId(
        val token: String,
        val isLimitAdTrackingEnabled: Boolean
    ) : AdvertisingIdResult()

    object NoAdvertisingId : AdvertisingIdResult()

    companion object {
        /**
         * A Google failure loses its message and becomes NoAdvertisingId.
         */
        fun from(result: GoogleAdvertisingIdResult): AdvertisingIdResult = when (result) {
            is GoogleAdvertisingIdResult.AdvertisingId ->
                AdvertisingId(result.token, result.isLimitAdTrackingEnabled)
            is GoogleAdvertisingIdResult.ExceptionData -> NoAdvertisingId
        }

        /**
         * The Huawei exception is not looked at; only a null tokenId gives NoAdvertisingId, so a
         * token that came with an exception is still kept.
         */
        fun from(data: HuaweiTokenData): AdvertisingIdResult = data.tokenId?.let {
            AdvertisingId(it, data.isLimitAdTrackingEnabled)
        } ?: NoAdvertisingId
    }
}
