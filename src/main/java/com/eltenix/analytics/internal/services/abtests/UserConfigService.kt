/*
 * Builds the remote config map from up to three layers and keeps the latest result in memory for
 * readers. Each of the three public rebuild calls replaces userConfig as a whole through
 * buildConfig. The calls differ only in whether stored remote values are read and which experiment
 * marker is applied. The current user level is a local override that falls back to the active
 * user's stored level while it is unset.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.helpfultools.ABTestDefaultParamsCache
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONArray

/**
 * Defaults come from [defaultParamsCache] (source Defaults); the stored remote defaults and
 * parameters override them (Remote); the values of the experiment's group override both (AbTest).
 * A remote value that is an empty array marks a removed key and is skipped.
 */
internal class UserConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val remoteConfigParametersStorage: IRepository,
    private val abTestExperimentsStorage: IRepository,
    private val defaultParamsCache: ABTestDefaultParamsCache
) : IUserConfigService {

    /**
     * Replaced as a whole by each rebuild; it stays empty until one of them runs.
     */
    private var userConfig: Map<String, ConfigValue> = emptyMap()
    private var currentUserLevel: Int? = null

    override fun getUserConfig(): Map<String, ConfigValue> = userConfig

    /**
     * Passing null to setCurrentUserLevel brings back the fallback to the active user's level.
     */
    override fun getCurrentUserLevel(): Int? = currentUserLevel ?: stateManager.getActiveUser().level

    override fun setCurrentUserLevel(level: Int?) {
        currentUserLevel = level
    }

    override fun getChangedConfigParams(): Map<String, DTDRemoteConfigSource> = abTestManager.updatedKeys.toMap()

    override fun toRemoteConfigParameters(marker: ExperimentMarker?) {
        // With a null marker the active experiment marker of abTestManager is used, so this result
        // can still carry AbTest values.
        userConfig = buildConfig(true, marker ?: abTestManager.activeExperimentMarker)
    }

    override fun resetParametersToDefaults() {
        // Defaults only: no stored remote values and no experiment values are read.
        userConfig = buildConfig(false, null)
    }

    override fun resetParametersToLocal() {
        // Remote values over defaults, but no experiment values, even when an experiment is
        // active.
        userConfig = buildConfig(true, null)
    }

    private fun buildConfig(withRemote: Boolean, marker: ExperimentMarker?): Map<String, ConfigValue> {
        // LinkedHashMap keeps keys in first-insertion order, so a later layer replaces a value
        // without moving its key.
        val config = LinkedHashMap<String, ConfigValue>()
        defaultParamsCache.defaults.forEach { (key, value) -> config[key] = ConfigValue(value, DTDRemoteConfigSource.Defaults) }
        val projectId = stateManager.getActiveProject().idKey
        // Only the first stored row matching both project and user is read. Its parameters layer
        // is applied after its defaults layer, so a key present in both ends with the parameters
        // value.
        if (withRemote) {
            val userId = stateManager.getActiveUser().idKey
            (remoteConfigParametersStorage.getAll(RemoteConfigParameters.getColumnsTypes()) as List<RemoteConfigParameters>)
                .firstOrNull { it.projectId == projectId && it.userId == userId }
                ?.let { listOf(it.defaults, it.parameters) }
                ?.forEach { layer ->
                    layer.forEach { (key, value) ->
                        if (!(value is JSONArray && value.length() == 0)) {
                            config[key] = ConfigValue(value, DTDRemoteConfigSource.Remote)
                        }
                    }
                }
        }
        // Without a marker no experiment storage is read. With one, a key whose group has no value
        // in the experiment keeps its remote or default value.
        marker ?: return config
        (abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>)
            .firstOrNull { it.projectId == projectId && it.experimentId == marker.experimentId }
            ?.parameters?.forEach { parameter ->
                parameter.values[marker.group]?.let { config[parameter.key] = ConfigValue(it, DTDRemoteConfigSource.AbTest) }
            }
        return config
    }
}
