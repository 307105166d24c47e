/*
 * Holds the active user's experiment marker in two places: the A/B test manager keeps the
 * experiment running now, and the involvement column of the user's experiment state rows stores
 * it. Activating writes both, clearing empties both, stopping touches only the manager, and
 * loading reads the store alone. State rows are read from storage and filtered by the active
 * user's row id on each call.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.services.updateRow
import com.eltenix.analytics.internal.storage.IRepository

internal class InvolvedExperimentsService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
    private val initialData: ABTestInitialData
) : IInvolvedExperimentsService {

    private fun statesOfActiveUser(): List<AbTestsExperimentState> {
        val userId = stateManager.getActiveUser().idKey
        return (abTestExperimentsStateStorage.getAll(AbTestsExperimentState.getColumnsTypes()) as List<AbTestsExperimentState>)
            .filter { it.userId == userId }
    }

    private fun saveInvolvement(state: AbTestsExperimentState, marker: ExperimentMarker?) {
        state.involvement = marker
        abTestExperimentsStateStorage.updateRow(state)
    }

    /**
     * If several rows hold a marker, the first in storage order wins.
     */
    override fun tryLoadExperimentMarker(): ExperimentMarker? =
        statesOfActiveUser().firstNotNullOfOrNull { it.involvement }

    override fun activateExperimentMarker(marker: ExperimentMarker) {
        abTestManager.activeExperimentMarker = marker
        // One marker per user: any other stored marker is dropped.
        statesOfActiveUser().forEach {
            val involvement = if (it.experimentId == marker.experimentId) marker else null
            // Only changed rows are written: for a marker of experiment 7, row 7 gets it, a row
            // holding another marker is cleared, and rows already null stay as they are. With no
            // row for experiment 7, the marker lives in memory only.
            if (it.involvement != involvement) saveInvolvement(it, involvement)
        }
    }

    override fun clearExperimentMarker() {
        abTestManager.activeExperimentMarker = null
        statesOfActiveUser().filter { it.involvement != null }.forEach { saveInvolvement(it, null) }
    }

    override fun stopActiveExperiment() {
        abTestManager.activeExperimentMarker = null
    }

    override fun isActiveExperimentStarted(): Boolean = abTestManager.activeExperimentMarker != null

    /**
     * A stored marker counts even while no experiment is active in memory.
     */
    override fun isMarkedExperimentFound(): Boolean =
        abTestManager.activeExperimentMarker != null || tryLoadExperimentMarker() != null

    /**
     * Looks only at the active project's experiments.
     */
    override fun isExperimentTesting(experimentId: Long): Boolean {
        val projectId = stateManager.getActiveProject().idKey
        return (abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>)
            .any { it.projectId == projectId && it.experimentId == experimentId && it.isTesting }
    }

    override fun isNeedCacheTestingExperiment(): Boolean = initialData.cacheTestExperiment
}
