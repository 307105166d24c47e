package com.eltenix.analytics.internal.platform

/**
 * What the Huawei module answered: the OAID (null when it could not be read), the
 * limit-ad-tracking flag and the failure, if any.
 */
internal data class HuaweiTokenData(
    val tokenId: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: Exception?
)
