package com.eltenix.analytics.external.analytics

/**
 * Parameters of a started progression event (a level, a quest).
 */
class DTDStartProgressionEventParameters(
    var difficulty: Int? = null,
    var source: String? = null
) {
    fun clone() = DTDStartProgressionEventParameters(difficulty, source)
}
