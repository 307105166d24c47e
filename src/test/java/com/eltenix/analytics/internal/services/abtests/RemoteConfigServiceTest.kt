/*
 * Tests RemoteConfigService with in-memory ListRepository tables and a fixed single user. The
 * first test applies remote parameters, then updates them, and checks which keys are reported as
 * updated or deleted at each step. The second test wires UserConfigService and
 * InvolvedExperimentsService to the same tables and AbTestManager. An experiment applied by
 * RemoteConfigService and activated by its marker then decides the value and source of each config
 * key.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.DefaultParameters
import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.helpfultools.ABTestDefaultParamsCache
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.managers.AbTestManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigServiceTest {
    private val state = OneUserState()
    private val manager = AbTestManager()
    private val experiments = ListRepository()
    private val states = ListRepository()
    private val parameters = ListRepository()
    /**
     * Experiments, states and parameters are kept as fields because the second test hands them to
     * other services; the test reads neither of the other two tables.
     */
    private val remoteConfigService =
        RemoteConfigService(state, manager, ListRepository(), experiments, states, parameters, ListRepository())

    /**
     * Builds a remote config of the given version from the default and remote parameter maps and
     * any experiments.
     */
    private fun config(version: Long, defaults: Map<String, Any>, remote: Map<String, Any>, vararg abExperiments: AbTestsExperiment) =
        RemoteConfig().apply {
            remoteVersion = version
            defaultParameters = DefaultParameters(defaults)
            remoteParameters = RemoteParameters(remote)
            this.abExperiments = abExperiments.toList()
        }

    @Test
    fun newAndCurrentParametersReportUpdatedAndDeletedKeys() {
        // Version 1 on an empty store: every default key counts as updated and nothing as deleted.
        val first = remoteConfigService.applyNewRemoteParameters(config(1, mapOf("a" to 1, "b" to 2), emptyMap()))
        assertEquals(listOf("a", "b"), first.updatedKeys)
        assertEquals(emptyList<String>(), first.deletedKeys)

        // "e" is a new default that also has a remote value.
        val second = remoteConfigService.applyNewRemoteParameters(config(2, mapOf("b" to 2, "c" to 3, "e" to 4), mapOf("b" to 5, "e" to 8)))
        // Compared with the first config, b keeps default 2 but gains remote 5, c is new, and e is
        // new with remote 8, so all three are updated. a has left the defaults, so it is deleted.
        assertEquals(listOf("b", "c", "e"), second.updatedKeys)
        assertEquals(listOf("a"), second.deletedKeys)

        val changed = remoteConfigService.updateCurrentRemoteParameters(config(2, emptyMap(), mapOf("b" to 6, "d" to 7, "e" to 8)))
        // Updating at the same version, b changes from 5 to 6 and d is new, while e stays at 8 and
        // is not reported.
        assertEquals(listOf("b", "d"), changed.updatedKeys)
        assertEquals(emptyList<String>(), changed.deletedKeys)

        // An empty array, as parsed from the backend's answer, marks "d" as removed.
        val removed = remoteConfigService.updateCurrentRemoteParameters(config(2, emptyMap(), mapOf("b" to 6, "d" to JSONArray("[]"), "e" to 8)))
        // d is the only key reported, and only as deleted; b and e keep their values.
        assertEquals(emptyList<String>(), removed.updatedKeys)
        assertEquals(listOf("d"), removed.deletedKeys)

        // Leaving d out altogether reports d as deleted once more, although it was already marked
        // removed.
        val dropped = remoteConfigService.updateCurrentRemoteParameters(config(2, emptyMap(), mapOf("b" to 6, "e" to 8)))
        assertEquals(emptyList<String>(), dropped.updatedKeys)
        assertEquals(listOf("d"), dropped.deletedKeys)
    }

    @Test
    fun experimentKeyIsAbTestWhileAcceptedAndFallsBackWhenExpired() {
        // The cache supplies defaults; sound exists only here, so it is served with source
        // Defaults.
        val cache = ABTestDefaultParamsCache().apply { defaults = mapOf("difficulty" to 0, "sound" to true) }
        val userConfig = UserConfigService(state, manager, parameters, experiments, cache)
        val involved = InvolvedExperimentsService(state, manager, experiments, states, ABTestInitialData(0.0, 10.0))
        // Experiment 12 gives difficulty 3 to group A and 5 to group B.
        val experiment = AbTestsExperiment(experimentId = 12, parameters = listOf(Parameter("difficulty", mapOf("A" to 3, "B" to 5))))
        val withExperiment = config(1, mapOf("difficulty" to 1), mapOf("title" to "x"), experiment)
        remoteConfigService.applyNewRemoteParameters(withExperiment)
        remoteConfigService.applyExperiments(withExperiment.abExperiments)

        // With the group A marker active, difficulty 3 from the experiment replaces the config's
        // default of 1.
        involved.activateExperimentMarker(ExperimentMarker(12, "A"))
        // userConfig is read only after this rebuild.
        userConfig.toRemoteConfigParameters(null)
        assertEquals(ConfigValue(3, DTDRemoteConfigSource.AbTest), userConfig.userConfig["difficulty"])
        assertEquals(ConfigValue("x", DTDRemoteConfigSource.Remote), userConfig.userConfig["title"])
        assertEquals(ConfigValue(true, DTDRemoteConfigSource.Defaults), userConfig.userConfig["sound"])
        assertEquals(ExperimentMarker(12, "A"), involved.tryLoadExperimentMarker())

        // The next config no longer carries the experiment: it has expired.
        remoteConfigService.applyExperiments(emptyList())
        // An experiment missing from the latest applied list counts as expired.
        assertTrue(remoteConfigService.activeExperimentIsExpired())
        // Once the experiment is stopped, difficulty goes back to the config's value of 1, with
        // source Remote.
        involved.stopActiveExperiment()
        userConfig.toRemoteConfigParameters(null)
        assertEquals(ConfigValue(1, DTDRemoteConfigSource.Remote), userConfig.userConfig["difficulty"])
    }
}
