/*
 * Holds a named location with optional source and difficulty, timestamped at creation.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

internal data class Location(
        val name: String,
        val source: String?,
        val difficulty: Int?
) {
    val timestamp = System.currentTimeMillis()

}
