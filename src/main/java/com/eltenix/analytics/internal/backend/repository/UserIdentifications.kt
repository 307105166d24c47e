package com.eltenix.analytics.internal.backend.repository

/**
 * Backend ids of the device or user; null when the answer had none.
 */
internal data class UserIdentifications(
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null
)
