package com.eltenix.analytics.internal.platform

/**
 * The advertising id of the device's platform (Google or Huawei), or why there is none.
 */
internal sealed class AdvertisingIdResult {

    data class AdvertisingId(
        val token: String,
        val isLimitAdTrackingEnabled: Boolean
    ) : AdvertisingIdResult()

    data class NoAdvertisingId(val message: String?) : AdvertisingIdResult()

    companion object {
        fun from(result: GoogleAdvertisingIdResult): AdvertisingIdResult = when (result) {
            is GoogleAdvertisingIdResult.AdvertisingId ->
                AdvertisingId(result.token, result.isLimitAdTrackingEnabled)
            is GoogleAdvertisingIdResult.ExceptionData -> NoAdvertisingId(result.message)
        }

        fun from(data: HuaweiTokenData): AdvertisingIdResult = data.tokenId?.let {
            AdvertisingId(it, data.isLimitAdTrackingEnabled)
        } ?: NoAdvertisingId(data.exception?.message)
    }
}
