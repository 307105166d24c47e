/*
 * Mutable holder for configuration state: versions, user properties, A/B experiments, summary user
 * data and both parameter maps.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

internal class RemoteConfig : RemoteConfigSealedClass() {
    /**
     * Both versions start at 0 until values are assigned.
     */
    var remoteVersion: Long = 0
    var experimentsVersion: Long = 0
    var userProperties: UserProperties? = null
    var abExperiments: List<AbTestsExperiment> = emptyList()
    var summaryBackendData: SummaryBackendData = SummaryBackendData(UserIdentifications(), UserData())

    var remoteParameters: RemoteParameters = RemoteParameters()
    var defaultParameters: DefaultParameters = DefaultParameters()
}
