/*
 * Bundles a progression's success flag with optional duration, difficulty and source.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

internal data class ProgressionParameter(
        val success: Boolean,
        val duration: Int?,
        val difficulty: Int?,
        val source: String?
)
