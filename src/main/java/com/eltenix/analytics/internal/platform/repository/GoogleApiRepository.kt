/*
 * Fetches the Google advertising ID through a new GoogleAdvertising instance on each call. It
 * converts the outcome into GoogleAdvertisingIdResult, copying either the token and
 * limit-ad-tracking flag or the error message.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising

internal class GoogleApiRepository(
    private val context: Context
) : IGoogleApiRepository {

    override fun getAdvertisingId(): GoogleAdvertisingIdResult {
        // There is no else branch, so adding another AdvertisingData case stops this when from
        // compiling until that case is mapped.
        return when (val result = GoogleAdvertising(context).getAdvertisingId()) {
            is AdvertisingData.GoogleAdvertisingId -> GoogleAdvertisingIdResult.AdvertisingId(
                token = result.getToken(),
                isLimitAdTrackingEnabled = result.isLimitAdTrackingEnabled()
            )
            is AdvertisingData.ExceptionData -> GoogleAdvertisingIdResult.ExceptionData(
                message = result.getMessage()
            )
        }
    }
}
