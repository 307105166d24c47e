/*
 * Stores A/B experiments per project, experiment states per user, and remote-config parameters per
 * project and user in separate repositories, and copies versions and flags into the A/B-test
 * manager. Every lookup is filtered by the state manager's active project or active user, so each
 * result depends on what is active at call time. Server data arrives through applyAbTestConfig,
 * applyExperiments and applyNewRemoteParameters or updateCurrentRemoteParameters. The last two
 * compare the stored maps with the server's, return a RemoteConfigDiff of updated and deleted
 * keys, and only then overwrite the stored row. Rows are removed by their _id column, and
 * experiment states are deleted along with their experiments.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

import org.json.JSONArray

/**
 * Each repository is read with a cast to a single row type: abTestRepository to AbTestsProject,
 * abTestExperimentsStorage to AbTestsExperiment, abTestExperimentsStateStorage to
 * AbTestsExperimentState, remoteConfigParametersStorage to RemoteConfigParameters, and
 * toolsRepository to SdkTools, so each repository must return only that type.
 */
internal class RemoteConfigService(private val stateManager: IStateManager,
                                  private val abTestManager: IAbTestManager,
                                  private val abTestRepository: IRepository,
                                  private val abTestExperimentsStorage: IRepository,
                                  private val abTestExperimentsStateStorage: IRepository,
                                  private val remoteConfigParametersStorage: IRepository,
                                  private val toolsRepository: IRepository) : IRemoteConfigService {
    /**
     * This single instance is the marker for a deleted value: a parameter value equal to it under
     * == puts its key into deletedKeys instead of updatedKeys.
     */
    private val emptyArray = JSONArray()

    /**
     * Runs at construction, so the state manager must already return an active project and user;
     * when no matching row is stored, the manager's version becomes null.
     */
    init {
        abTestManager.experimentsVersion = getAbTestsProject()?.experimentsVersion
        abTestManager.remoteVersion = getSavedRemoteParameters()?.remoteVersion
    }

    /**
     * Builds one _id search per row and passes both lists to a single delete call; an empty list
     * returns before storage is touched. The two helpers below follow the same pattern for states
     * and parameters.
     */
    private fun deleteExperiments(experiments: List<AbTestsExperiment>) {
        if (experiments.isEmpty()) {
            return
        }

        val searches = arrayListOf<EventParam>()
        experiments.forEach {
            searches.add(EventParam("_id", SqlValue.Long(it.idKey)))
        }
        abTestExperimentsStorage.delete(experiments, searches, RemovePattern.JEST_ONE)
    }

    private fun deleteExperimentsState(states: List<AbTestsExperimentState>) {
        if (states.isEmpty()) {
            return
        }

        val searches = arrayListOf<EventParam>()
        states.forEach {
            searches.add(EventParam("_id", SqlValue.Long(it.idKey)))
        }
        abTestExperimentsStateStorage.delete(states, searches, RemovePattern.JEST_ONE)
    }

    private fun deleteRemoteParameters(parameters: List<RemoteConfigParameters>) {
        if (parameters.isEmpty()) {
            return
        }

        val searches = arrayListOf<EventParam>()
        parameters.forEach {
            searches.add(EventParam("_id", SqlValue.Long(it.idKey)))
        }
        remoteConfigParametersStorage.delete(parameters, searches, RemovePattern.JEST_ONE)
    }

    /**
     * Null or any value other than emptyArray counts as updated, so the caller decides which
     * value, server or saved default, is checked.
     */
    private fun enrichDiff(key: String, value: Any?, diff: RemoteConfigDiff) {
        if (value == emptyArray) {
            diff.deletedKeys += key
        } else {
            diff.updatedKeys += key
        }
    }

    /**
     * Reads every project row and keeps the first whose projectId equals the active project's
     * idKey; later duplicates are ignored, and null means the project was never configured.
     */
    private fun getAbTestsProject(): AbTestsProject? {
        val project = stateManager.getActiveProject()
        return (abTestRepository.getAll(AbTestsProject.getColumnsTypes()) as List<AbTestsProject>).firstOrNull {
            it.projectId == project.idKey
        }
    }

    private fun getAllExperiments(): List<AbTestsExperiment> {
        val activeProject = stateManager.getActiveProject()
        return (abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>).filter {
            it.projectId == activeProject.idKey
        }
    }

    /**
     * States are filtered only by user, so the result can include states for experiments of other
     * projects.
     */
    private fun getExperimentStatesForActiveUser(): List<AbTestsExperimentState> {
        val activeUser = stateManager.getActiveUser()
        return (abTestExperimentsStateStorage.getAll(AbTestsExperimentState.getColumnsTypes()) as List<AbTestsExperimentState>).filter {
            it.userId == activeUser.idKey
        }
    }

    /**
     * A row matches only when both project and user match the active ones; null makes callers
     * insert a new row or return early.
     */
    private fun getSavedRemoteParameters(): RemoteConfigParameters? {
        val activeProject = stateManager.getActiveProject()
        val activeUser = stateManager.getActiveUser()
        return (remoteConfigParametersStorage.getAll(RemoteConfigParameters.getColumnsTypes()) as List<RemoteConfigParameters>)
                .firstOrNull {
                    it.projectId == activeProject.idKey && it.userId == activeUser.idKey
                }
    }

    /**
     * Overwrites the server object's projectId before inserting, so getAllExperiments later finds
     * it under the active project.
     */
    private fun saveExperiment(activeProjectId: Long, experiment: AbTestsExperiment) {
        experiment.projectId = activeProjectId
        abTestExperimentsStorage.insert(experiment)
    }

    /**
     * The state stores the server experimentId, not the experiment row's idKey, and every lookup
     * by experiment uses that id.
     */
    private fun saveExperimentState(userId: Long, experimentId: Long) {
        val state = AbTestsExperimentState(
                userId = userId,
                experimentId = experimentId
        )
        abTestExperimentsStateStorage.insert(state)
    }

    // Returns the experiment id when its state has to be made runnable again, null otherwise
    private fun updateExperiment(experiment: AbTestsExperiment, serverExperiment: AbTestsExperiment): Long? {
        // If either side is in testing mode, the experiment is always rewritten and its state
        // reset, even when both dates match. Example: equal dates and neither testing returns null
        // with no write; only completionDate differs rewrites the row but returns null, so the
        // user's state is left unchanged.
        val eitherTesting = experiment.isTesting || serverExperiment.isTesting
        if ((experiment.completionDate == serverExperiment.completionDate) &&
                (experiment.updateDate == serverExperiment.updateDate) &&
                !eitherTesting) {
            return null
        }

        val forcingExperimentId = if (experiment.updateDate != serverExperiment.updateDate || eitherTesting) {
            experiment.experimentId
        } else {
            null
        }

        // creationDate and the row's idKey are kept, and the other five fields are taken from the
        // server copy.
        experiment.apply {
            this.completionDate = serverExperiment.completionDate
            this.updateDate = serverExperiment.updateDate
            this.conditions = serverExperiment.conditions
            this.parameters = serverExperiment.parameters
            this.isTesting = serverExperiment.isTesting
        }

        abTestExperimentsStorage.update(
                searches = listOf(EventParam("_id", SqlValue.Long(experiment.idKey))),
                data = experiment)

        return forcingExperimentId
    }

    /**
     * Resets only the active user's state for that experiment; other users keep theirs, and
     * nothing happens if the active user has no state.
     */
    private fun updateExperimentState(experimentId: Long) {
        getExperimentStatesForActiveUser().
        firstOrNull {
            it.experimentId == experimentId
        }?.also { state ->
            state.runAbility = true
            abTestExperimentsStateStorage.update(
                    searches = listOf(EventParam("_id", SqlValue.Long(state.idKey))),
                    data = state)
        }
    }

    override fun activeExperimentIsExpired(): Boolean {
        val activeExperimentMarker = abTestManager.activeExperimentMarker ?: return false
        // This compares the marker's experiment id with the saved ones. It is true when the marked
        // experiment is no longer saved for the active project, and false when there is no marker.
        val savedKeys = getAllExperiments().map { it.experimentId }
        return !savedKeys.contains(activeExperimentMarker.experimentId)
    }

    /**
     * Updates the stored project row in place, or inserts one on first receipt, and then copies
     * experimentsVersion into the manager, so the manager and storage agree after this call.
     */
    override fun applyAbTestConfig(remoteConfig: RemoteConfig) {
        val activeProject = stateManager.getActiveProject()

        val savedAbTestProject = getAbTestsProject()
        if (savedAbTestProject != null) {
            savedAbTestProject.apply {
                this.userProperties = remoteConfig.userProperties
                this.experimentsVersion = remoteConfig.experimentsVersion
            }
            abTestRepository.update(listOf(EventParam("_id", SqlValue.Long(savedAbTestProject.idKey))),
                    savedAbTestProject)
        } else {
            val abTestsProject = AbTestsProject(
                    projectId = activeProject.idKey,
                    experimentsVersion = remoteConfig.experimentsVersion,
                    userProperties = remoteConfig.userProperties)
            abTestRepository.insert(abTestsProject)
        }
        abTestManager.experimentsVersion = remoteConfig.experimentsVersion

        // Builds text for the debug log only and changes no state.
        val experimentsDescription = StringBuffer().apply {
            for (experiment in remoteConfig.abExperiments) {
                with(experiment) {
                    append("\t\t [experimentId: $experimentId\n" +
                            "\t\t updateDate: $updateDate\n" +
                            "\t\t creationDate: $creationDate\n" +
                            "\t\t completionDate: $completionDate\n" +
                            "\t\t conditions:")

                    for (condition in conditions) {
                        with(condition) {
                            append("\n\t\t\t[eventCode: $eventCode\n" +
                                    "\t\t\tcondition: ${searchPath.firstOrNull().orEmpty()} ${comparison.key} ${comparison.value}]")
                        }
                    }
                    append("]\n")
                }
            }
        }
        val defaultParameters =
                remoteConfig.defaultParameters.defaults.keys.joinToString(", ")
        val remoteParameters = remoteConfig.remoteParameters.parameters.keys.joinToString(", ")
        val userId = stateManager.getActiveUser().userId
        Logger.debug("[A/B-Test Module] For user [$userId] the remote configuration " +
                "has been received:\n\tcurrent experiment version: ${remoteConfig.experimentsVersion}" +
                "\n\texperiments:\n" + experimentsDescription +
                "\tcurrent remote version: ${remoteConfig.remoteVersion}" +
                "\n\tdefault parameters: $defaultParameters" +
                "\n\tremote parameters: $remoteParameters")
    }

    /**
     * Example: saved [1,2,3], server [2,4]. Experiment 2 goes through updateExperiment, 4 is
     * inserted with a state for the active user, and 1 and 3 remain unprocessed and are deleted
     * together with their states.
     */
    override fun applyExperiments(remoteExperiments: List<AbTestsExperiment>) {
        val activeProject = stateManager.getActiveProject()
        val activeUser = stateManager.getActiveUser()

        val savedExperiments = getAllExperiments()
        // Starts with every saved id; each server experiment removes its own id, so whatever is
        // left was saved but not sent again.
        val unprocessedSavedExperimentIds = savedExperiments.
            map { it.experimentId }.
            toMutableList()

        for (experiment in remoteExperiments) {
            unprocessedSavedExperimentIds.remove(experiment.experimentId)
            val savedExperiment = savedExperiments.firstOrNull {
                it.experimentId == experiment.experimentId
            }
            if (savedExperiment != null) {
                updateExperiment(savedExperiment, experiment)?.let { experimentId ->
                    updateExperimentState(experimentId)
                }
            } else {
                saveExperiment(activeProject.idKey, experiment)
                // Only the active user gets a state here; createExperimentState adds missing
                // states for the user who is active later.
                saveExperimentState(activeUser.idKey, experiment.experimentId)
            }
        }

        val experimentsToDelete = savedExperiments.filter {
            unprocessedSavedExperimentIds.contains(it.experimentId)
        }
        deleteExperiments(experimentsToDelete)

        // States are matched by experimentId across all users, so every user's state for a dropped
        // experiment is removed.
        val experimentStates =
                (abTestExperimentsStateStorage
                        .getAll(AbTestsExperimentState.getColumnsTypes()) as List<AbTestsExperimentState>)
                        .filter {
                            unprocessedSavedExperimentIds.contains(it.experimentId)
                        }
        deleteExperimentsState(experimentStates)
    }

    override fun applyNewRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff {
        val serverDefault = remoteConfig.defaultParameters.defaults
        val serverActual = remoteConfig.remoteParameters.parameters
        val savedRemoteParams = getSavedRemoteParameters()
        // First receipt for this project and user: the whole server config is stored, and every
        // default key whose value is not emptyArray is reported as updated.
        if (savedRemoteParams == null) {
            val activeProject = stateManager.getActiveProject()
            val activeUser = stateManager.getActiveUser()
            val newItem = RemoteConfigParameters(
                    projectId = activeProject.idKey,
                    userId = activeUser.idKey,
                    remoteVersion = remoteConfig.remoteVersion,
                    defaults = serverDefault,
                    parameters = serverActual
            )
            remoteConfigParametersStorage.insert(newItem)

            return RemoteConfigDiff().apply {
                updatedKeys = serverDefault.filter {
                    it.value != emptyArray
                }.mapTo(mutableListOf()) { it.key }
            }
        }

        return RemoteConfigDiff().apply {
            val clientDefaults = savedRemoteParams.defaults
            val localKeys = clientDefaults.keys
            val actualKeys = serverDefault.keys
            // Saved default keys the server no longer sends are deleted. Example: saved defaults
            // {a, b} and server defaults {b, c} give deletedKeys [a].
            deletedKeys = localKeys.minus(actualKeys).toMutableList()

            // Checks run in a fixed order and the first matching pair decides: saved actual vs
            // server actual, then saved actual vs server default, then server actual vs saved
            // default, then server default vs saved default. A key with no saved default and no
            // saved actual value is always reported as updated.
            serverDefault.forEach {
                val (key, serverDefaultValue) = it
                val clientActualValue = savedRemoteParams.parameters[key]
                val serverActualValue = serverActual[key]
                val clientDefaultValue = clientDefaults[key]

                // Example: saved actual "1" and server actual "2" report the key under the server
                // value; equal values report nothing.
                if (clientActualValue != null && serverActualValue != null) {
                    if (clientActualValue != serverActualValue) {
                        enrichDiff(key, serverActualValue, this)
                    }
                    return@forEach
                }

                // The server dropped the actual value, so the saved actual value is compared with
                // the server default that now applies.
                if (clientActualValue != null && serverActualValue == null) {
                    if (clientActualValue != serverDefaultValue) {
                        enrichDiff(key, serverDefaultValue, this)
                    }
                    return@forEach
                }

                if (serverActualValue != null && clientDefaultValue != null) {
                    if (serverActualValue != clientDefaultValue) {
                        enrichDiff(key, serverActualValue, this)
                    }
                    return@forEach
                }

                if (serverActualValue == null && clientDefaultValue != null) {
                    if (serverDefaultValue != clientDefaultValue) {
                        enrichDiff(key, serverDefaultValue, this)
                    }
                    return@forEach
                }

                if (clientDefaultValue == null) {
                    this.updatedKeys += key
                }
            }

            // The stored row is overwritten only after the loop, because the comparisons above
            // read the old saved maps.
            savedRemoteParams.remoteVersion = remoteConfig.remoteVersion
            savedRemoteParams.defaults = serverDefault
            savedRemoteParams.parameters = serverActual
            remoteConfigParametersStorage.update(
                    searches = listOf(EventParam("_id", SqlValue.Long(savedRemoteParams.idKey))),
                    data = savedRemoteParams
            )
        }
    }

    /**
     * Only the manager's copies are zeroed, and storage is unchanged; resetParametersVersion can
     * restore remoteVersion from the stored row.
     */
    override fun clearVersion() {
        abTestManager.remoteVersion = 0L
        abTestManager.experimentsVersion = 0L
    }

    /**
     * Adds a state for each experiment of the active project that the active user does not have
     * yet; existing states keep their runAbility.
     */
    override fun createExperimentState() {
        val activeUser = stateManager.getActiveUser()
        val experimentIdsWithState = getExperimentStatesForActiveUser().
            map { it.experimentId }

        val experimentIds = getAllExperiments().map { it.experimentId }
        experimentIds.forEach {
            if (!experimentIdsWithState.contains(it)) {
                saveExperimentState(activeUser.idKey, it)
            }
        }
    }

    /**
     * Removes only the row for the active project and user; rows of other users remain.
     */
    override fun deleteActiveConfig() {
        val activeRemoteConfig = getSavedRemoteParameters() ?: return
        val searches = arrayListOf<EventParam>()
        searches.add(EventParam("_id", SqlValue.Long(activeRemoteConfig.idKey)))
        remoteConfigParametersStorage.delete(
                listOf(activeRemoteConfig),
                searches, RemovePattern.JEST_ONE
        )
    }

    override fun deleteExpiredExperiments() {
        val expiredExperiments = arrayListOf<AbTestsExperiment>()
        getAllExperiments().forEach {
            // completionDate is compared with currentTimeMillis, so it is in milliseconds, and 0
            // means the experiment has no end. Example: completionDate 1000 with the clock at 1500
            // counts as expired.
            if (System.currentTimeMillis() >= it.completionDate && it.completionDate != 0L) {
                expiredExperiments.add(it)
            }
        }
        val experimentIds = expiredExperiments.map {
            it.experimentId
        }.toMutableList()

        deleteExperiments(expiredExperiments)

        // The states are matched by experimentId for all users, so they follow the deleted
        // experiments.
        val expiredExperimentStates =
                (abTestExperimentsStateStorage
                        .getAll(AbTestsExperimentState.getColumnsTypes()) as List<AbTestsExperimentState>)
                        .filter {
                            experimentIds.contains(it.experimentId)
                        }
        deleteExperimentsState(expiredExperimentStates)
    }

    /**
     * Removes the listed users' experiment states and parameter rows in every project; experiments
     * are kept because they belong to projects, not users.
     */
    override fun deleteRemoteDataForUsers(userIds: List<Long>) {
        if (userIds.isEmpty()) {
            return
        }

        val experimentStates =
                (abTestExperimentsStateStorage
                        .getAll(AbTestsExperimentState.getColumnsTypes()) as List<AbTestsExperimentState>)
                        .filter {
                            userIds.contains(it.userId)
                        }
        deleteExperimentsState(experimentStates)

        val parameters =
                (remoteConfigParametersStorage
                        .getAll(RemoteConfigParameters.getColumnsTypes()) as List<RemoteConfigParameters>)
                        .filter {
                            userIds.contains(it.userId)
                        }
        deleteRemoteParameters(parameters)
    }

    /**
     * Mutates the given userData in place and sets firstVersion only when it is null, so an
     * earlier value is never overwritten.
     */
    override fun enrichUserData(summaryBackendData: SummaryBackendData): UserData {
        summaryBackendData.userData.apply {
            if (this.firstVersion == null) {
                this.firstVersion = stateManager.getAppData().getAppVersion()
            }
        }
        return summaryBackendData.userData
    }

    /**
     * Returns an empty list when there is no marker, when no saved experiment of the active
     * project matches it, or when that experiment's parameters are null.
     */
    override fun getActiveExperimentParameterKeys(): List<String> {
        val activeExperimentMarker = abTestManager.activeExperimentMarker
        return getAllExperiments().
            firstOrNull {
                activeExperimentMarker != null &&
                        it.experimentId == activeExperimentMarker.experimentId } ?.
                        parameters?.
                        map {
                            it.key
                        } ?: emptyList()
    }

    /**
     * Clears runAbility on the active user's states, then removes the ids from a copy of
     * suitableExperiments and assigns the copy back to the manager.
     */
    override fun markAsRefused(experimentIds: List<Long>) {
        getExperimentStatesForActiveUser().
        filter {
            experimentIds.contains(it.experimentId)
        }.forEach {
            it.runAbility = false
            abTestExperimentsStateStorage.update(
                    listOf(EventParam("_id", SqlValue.Long(it.idKey))),
                    it
            )
        }

        abTestManager.suitableExperiments.
            toMutableList().
            apply {
                removeAll(experimentIds)
            }.
            also {
                abTestManager.suitableExperiments = it
            }
    }

    /**
     * The first SdkTools row stores comma-separated user idKeys under a key derived from the
     * project. Each listed user gets true once and is removed from the list. Example: "5,7" and
     * user 5 store "7" and return true; then user 7 removes the key and returns true.
     */
    override fun needMigrateABTest(): Boolean {
        val sdkTools = (toolsRepository.getAll(SdkTools.getColumnsTypes()) as List<SdkTools>).
                        firstOrNull() ?: return false

        val projectId = stateManager.getActiveProject().idKey.toString()
        val userId = stateManager.getActiveUser().idKey.toString()

        val migrationKey = sdkTools.getProjectKeyById(projectId)
        val migrationUserIds = sdkTools.getMetadataByKey(migrationKey)?: return false

        val users = migrationUserIds.split(",").toMutableList()
        if (users.contains(userId)) {
            users.remove(userId)
            if (users.isEmpty()) {
                sdkTools.removeMetadataByKey(migrationKey)
            } else {
                sdkTools.setMetadataByKey(
                        migrationKey,
                        users.joinToString(",")
                )
            }

            // The tools row is saved only when the list changed; every other path returns false
            // without writing.
            toolsRepository.update(
                    listOf(EventParam("_id", SqlValue.Long(sdkTools.idKey))),
                    sdkTools
            )
            return true
        }
        return false
    }

    /**
     * Merges into the manager's map, so a key already present is overwritten by the new source.
     */
    override fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>) {
        abTestManager.updatedKeys.putAll(keys)
    }

    /**
     * Only actual parameters are compared here; defaults and remoteVersion stay as stored. It
     * returns an empty diff when no row exists or when the stored and server maps are equal.
     */
    override fun updateCurrentRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff {
        val savedRemoteParams = getSavedRemoteParameters() ?: return RemoteConfigDiff()

        if (savedRemoteParams.parameters == remoteConfig.remoteParameters.parameters) {
            return RemoteConfigDiff()
        }

        return RemoteConfigDiff().apply {
            // The loop below classifies the keys the server dropped: those with a saved default
            // fall back to it, the others are deleted.
            val clientDefaultKeys = savedRemoteParams.defaults.keys
            val serverActualKeys = remoteConfig.remoteParameters.parameters.keys
            savedRemoteParams.parameters.forEach {
                val key = it.key
                val clientActualValue = it.value
                if (!serverActualKeys.contains(key)) {
                    if (clientDefaultKeys.contains(key)) {
                        val clientDefaultValue = savedRemoteParams.defaults[key]
                        // Example: saved actual "1" with saved default "0" reports the key as
                        // updated; if the saved default is emptyArray, the key is deleted; an
                        // equal value reports nothing.
                        if (clientActualValue != clientDefaultValue) {
                            enrichDiff(key, clientDefaultValue, this)
                        }
                    } else {
                        this.deletedKeys += key
                    }
                }
            }

            remoteConfig.remoteParameters.parameters.forEach {
                val key = it.key
                val serverActualValue = it.value
                val clientActualValue = savedRemoteParams.parameters[key]

                // The key already had an actual value, so the key is reported only when the server
                // value differs, using that value.
                if (clientActualValue != null) {
                    if (clientActualValue != serverActualValue) {
                        enrichDiff(key, serverActualValue, this)
                    }
                    return@forEach
                }

                // A new key whose server value is emptyArray is deleted unless its saved default
                // is emptyArray too, in which case nothing changes for the client.
                if (serverActualValue == emptyArray) {
                    val clientDefaultValue = savedRemoteParams.defaults[key]
                    if (clientDefaultValue != emptyArray) {
                        this.deletedKeys += key
                    }
                    return@forEach
                }

                // A new key with a value other than emptyArray is reported as updated.
                this.updatedKeys += key
            }

            // The stored map is replaced only after both loops, which read the old values.
            savedRemoteParams.parameters = remoteConfig.remoteParameters.parameters
            remoteConfigParametersStorage.update(
                    searches = listOf(EventParam("_id", SqlValue.Long(savedRemoteParams.idKey))),
                    data = savedRemoteParams
            )
        }
    }

    /**
     * Replaces the map with a new empty one, so hasNotAppliedRemoteParameters returns false
     * afterwards.
     */
    override fun clearUpdatedKeys() {
        abTestManager.updatedKeys = mutableMapOf()
    }

    override fun getAbTestsProjectVersion(): Long? {
        return getAbTestsProject()?.experimentsVersion
    }

    override fun getActualRemoteDefaultKeys(): List<String> {
        val savedRemoteParams = getSavedRemoteParameters() ?: return emptyList()
        return savedRemoteParams.defaults.keys.toList()
    }

    /**
     * Reads the manager's copy, not storage, so after clearVersion this returns 0 while
     * getRemoteParametersProjectVersion still returns the stored version.
     */
    override fun getLastSavedRemoteVersion(): Long? {
        return abTestManager.remoteVersion
    }

    override fun getRemoteParametersProjectVersion(): Long? {
        return getSavedRemoteParameters()?.remoteVersion
    }

    override fun getResetConfigState(): Boolean {
        return abTestManager.isConfigResets
    }

    override fun getUserProperties(): UserProperties? {
        return getAbTestsProject()?.userProperties
    }

    /**
     * True while saveUpdatedKeys has added keys that clearUpdatedKeys has not yet removed.
     */
    override fun hasNotAppliedRemoteParameters(): Boolean {
        return abTestManager.updatedKeys.isNotEmpty()
    }

    /**
     * Restores only remoteVersion from the stored row after clearVersion; experimentsVersion stays
     * 0, and it becomes null when no row exists.
     */
    override fun resetParametersVersion() {
        abTestManager.remoteVersion = getSavedRemoteParameters()?.remoteVersion
    }

    override fun setResetConfigState(isReset: Boolean) {
        abTestManager.isConfigResets = isReset
    }
}
