/*
 * Carries a retryAfter value as one variant of BackendUserData.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class BackendUserDataRetry(
    val retryAfter: Long
) : BackendUserData()
