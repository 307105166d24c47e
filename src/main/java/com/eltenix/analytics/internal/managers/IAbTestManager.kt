package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * The A/B state shared in memory by the remote config and A/B services of the active user.
 */
internal interface IAbTestManager {
    /** The experiment the user takes part in, or null. */
    var activeExperimentMarker: ExperimentMarker?

    /** Versions of the stored experiments and remote parameters; null when none are stored. */
    var experimentsVersion: Long?
    var remoteVersion: Long?

    /** Set by resetActiveConfigData: the next config from the backend is dropped. */
    var isConfigResets: Boolean

    /** Ids of the experiments found suitable and waiting for an offer. */
    var suitableExperiments: List<Long>

    /** Keys changed since the config was last written, with their new sources. */
    var updatedKeys: MutableMap<String, DTDRemoteConfigSource>
}
