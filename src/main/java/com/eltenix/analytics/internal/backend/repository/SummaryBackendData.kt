/*
 * BackendUserData variant pairing UserIdentifications with UserData. RemoteConfig starts with
 * empty instances of both.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData
) : BackendUserData()
