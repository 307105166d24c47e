package com.eltenix.analytics.external

/**
 * Whether the SDK may track the user: Disable wipes the stored data and stops sending.
 */
enum class DTDTrackingStatus {
    Enable, Disable
}
