package com.eltenix.analytics.internal.helpfultools

/**
 * Holds A/B test waiting times and whether the test experiment should be cached.
 */

internal class ABTestInitialData(
    var abConfigWaiting: Double,
    var abGroupWaiting: Double,
    var cacheTestExperiment: Boolean = false
) {
    fun clone(): ABTestInitialData {
        return ABTestInitialData(abConfigWaiting, abGroupWaiting, cacheTestExperiment)
    }
}
