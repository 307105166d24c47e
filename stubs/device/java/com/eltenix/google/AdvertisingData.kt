// Stand-in for the SDK maker's Google advertising module (com.eltenix.google), which is not
// served: only the answer types GoogleApiRepository reads.
package com.eltenix.google

/**
 * The Google advertising id with its limit-ad-tracking flag, or why it could not be read.
 */
sealed class AdvertisingData {

    class GoogleAdvertisingId(
        private val token: String,
        private val limitAdTracking: Boolean
    ) : AdvertisingData() {
        fun getToken(): String = token

        fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking
    }

    class ExceptionData(private val message: String?) : AdvertisingData() {
        fun getMessage(): String? = message
    }
}
