/*
 * Pairs an experiment id with the group string recorded for it.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class InvolvedExperiment(
    val id: Long,
    val group: String
)
