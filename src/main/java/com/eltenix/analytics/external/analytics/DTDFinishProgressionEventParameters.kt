package com.eltenix.analytics.external.analytics

/**
 * Parameters of a finished progression event. A duration of 0 (seconds) lets the SDK measure it;
 * spent and earned map currency names to amounts.
 */
class DTDFinishProgressionEventParameters(
    var successfulCompletion: Boolean = true,
    var duration: Int = 0,
    var spent: MutableMap<String, Long>? = null,
    var earned: MutableMap<String, Long>? = null
) {
    /**
     * Copies the maps too, so later changes by the caller do not reach a queued event.
     */
    fun clone() = DTDFinishProgressionEventParameters(
        successfulCompletion,
        duration,
        spent?.toMutableMap(),
        earned?.toMutableMap()
    )
}
