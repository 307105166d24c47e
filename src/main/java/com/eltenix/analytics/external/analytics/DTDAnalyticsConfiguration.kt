package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.external.DTDTrackingStatus

/**
 * Settings an app gives at start; a null field leaves the stored state as it is.
 */
class DTDAnalyticsConfiguration {
    var currentLevel: Int? = null
    var trackingAvailability: DTDTrackingStatus? = null
}
