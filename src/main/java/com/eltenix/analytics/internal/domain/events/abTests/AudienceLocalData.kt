/*
 * Holds device and user values that AudienceState copies into its fields.
 */
package com.eltenix.analytics.internal.domain.events.abTests

data class AudienceLocalData(
    val displayDiagonal: Double,
    val country: String? = null,
    val language: String? = null,
    val source: String? = null,
    val userLevel: Int
)
