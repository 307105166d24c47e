/*
 * Keeps a ResponseError's code and possibly null message from identification.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class BackendUserDataErrorWithResponse(val responseCode: Int, val message: String?) : BackendUserData()
