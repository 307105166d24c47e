/*
 * AbTestOffer subtype holding the involved experiments, an empty list until assigned.
 */
package com.eltenix.analytics.internal.backend.repository

internal class InvolvedExperiments : AbTestOffer() {
    var involvedExperiments: List<InvolvedExperiment> = emptyList()
}
