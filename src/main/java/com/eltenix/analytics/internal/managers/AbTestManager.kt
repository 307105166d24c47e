/*
 * Holds the A/B state as plain in-memory properties, starting with no marker, null versions, no
 * pending reset, no suitable experiments and no updated keys.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal class AbTestManager : IAbTestManager {
    override var activeExperimentMarker: ExperimentMarker? = null
    override var experimentsVersion: Long? = null
    override var remoteVersion: Long? = null
    override var isConfigResets: Boolean = false
    override var suitableExperiments: List<Long> = emptyList()
    override var updatedKeys: MutableMap<String, DTDRemoteConfigSource> = mutableMapOf()
}
