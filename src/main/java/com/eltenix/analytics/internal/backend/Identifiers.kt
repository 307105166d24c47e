package com.eltenix.analytics.internal.backend

/**
 * The ids sent as headers with every backend request; null ones are left out.
 */
data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null,
    val platformKey: String? = null
)
