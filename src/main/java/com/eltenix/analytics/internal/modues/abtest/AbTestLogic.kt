/*
 * Runs the A/B-test lifecycle: it restores a saved experiment marker, searches for suitable
 * experiments as events pass through the event controller, asks the backend for an offer, and
 * applies remote config results. prepareCallbacks registers handlers on the config, offer, user
 * and people services, and the backend handlers do their work inside QueueManager.runIncoming. On
 * a hit, reporting stops, the triggering event is frozen, an offer is requested and the activation
 * task bounds the wait. An accepted offer stores a marker and rewrites config; a refusal or
 * timeout marks experiments and restarts the search. Search is active while the controller's
 * eventProvider points at searchSuitableExperiment, and it is cleared to pause the search.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeKey
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Holds no experiment state of its own beyond the foreground flag; all other state lives in the
 * services taken from the factory and in the event controller.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private var remoteConfigListener: DTDRemoteConfigListener?
) : IAbTestLogic {

    private val abTestConfigService = servicesFactory.abTestConfigService
    private val remoteConfigService = servicesFactory.remoteConfigService
    private val involvedExpService = servicesFactory.involvedExperimentsService
    private val suitableExpService = servicesFactory.suitableExperimentsService
    private val userConfigService = servicesFactory.userConfigService
    private val taskService = servicesFactory.taskService
    private val reportService = servicesFactory.reportService
    private val userService = servicesFactory.userService
    private val projectService = servicesFactory.projectService
    private val peopleService = servicesFactory.peopleService
    /**
     * Written only by startActivity and stopActivity, and read by the offer no-connection handler
     * to decide whether to retry the offer request.
     */
    private var isApplicationForeground = true

    /**
     * Parameters are rebuilt with no marker before the snapshot is taken; when there is no active
     * user the id falls back to the literal "dtd_empty_user".
     */
    override fun getConfig(): UserRemoteConfig {
            userConfigService.toRemoteConfigParameters(null)
            val configActiveUserId = userService.activeUserId ?: "dtd_empty_user"
            return UserRemoteConfig(
                userConfigService.userConfig,
                configActiveUserId,
                userService.isDefaultUser
            )
        }

    /**
     * The handlers registered here are the only way backend config and offer replies, user changes
     * and people-card changes reach this class.
     */
    override fun prepareCallbacks() {
        userService.disableIdentifierRequests()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    /**
     * Setting resetConfigState makes the next backend config reply clear the stored version and
     * return early without applying anything, provided a saved version exists.
     */
    override fun resetActiveConfigData() {
        remoteConfigService.resetConfigState = true
        remoteConfigService.deleteActiveConfig()
        remoteConfigService.clearUpdatedKeys()
    }

    /**
     * Only one cancellation branch runs: a saved marker takes precedence over a pending suitable
     * list. The search then restarts with parameters reset to defaults, not to local values.
     */
    override fun resetConfig() {
        val marker = involvedExpService.tryLoadExperimentMarker()
        val suitable = suitableExpService.suitableExperiments

        when {
            marker != null -> {
                suitableExpService.markAsProcessed(listOf(marker.experimentId))
                Logger.warning("[A/B-Test Module] Involved experiment [${marker.experimentId}] canceled!")
            }
            suitable.isNotEmpty() -> {
                suitableExpService.markAsProcessed(suitable)
                Logger.warning(
                    "[A/B-Test Module] Offer request aborted, suitable experiments [$suitable] canceled!"
                )
            }
        }

        involvedExpService.stopActiveExperiment()
        taskService.activationTask.stopTask()
        restartSearchExperiment(true)
    }

    /**
     * The testing experiment is cleared before actualization so that a discarded testing marker is
     * not reactivated; the user level must be set first because the audience state reads it.
     */
    override fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration) {
        tryClearTestExperiment()
        userConfigService.currentUserLevel = analyticsConfig.currentLevel
        configActualization()
    }

    /**
     * Tears down every piece of per-user experiment state, including the frozen marker, the
     * provider, audience marks, suitable experiments and the parameters version. It then reruns
     * actualization for the new user. resetConfigState is cleared so the next config reply is not
     * swallowed.
     */
    private fun changeUser() {
        Logger.debug("[A/B-Test Module] changeUser called")
        taskService.activationTask.stopTask()
        remoteConfigService.clearUpdatedKeys()
        eventController.setExperimentMarker(null)
        eventController.eventProvider = null
        involvedExpService.stopActiveExperiment()
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.clearTemporaryProcessedExperiments()
        suitableExpService.suitableExperiments = null
        remoteConfigService.resetParametersVersion()
        remoteConfigService.createExperimentState()
        userConfigService.currentUserLevel = null
        suitableExpService.resetAudienceState()
        remoteConfigService.resetConfigState = false
        configActualization()
    }

    /**
     * Has three outcomes. With a saved marker, the experiment is reactivated and its parameters
     * applied, and config is rewritten only when migration is needed. Otherwise a local search may
     * start an offer. If it finds nothing, parameters are built without a marker and the live
     * search begins.
     */
    private fun configActualization() {
        abTestConfigService.receiveABConfig()
        val needMigrateABTest = remoteConfigService.needMigrateABTest()
        val marker = involvedExpService.tryLoadExperimentMarker()
        if (marker != null) {
            eventController.setExperimentMarker(marker)
            involvedExpService.activateExperimentMarker(marker)
            userConfigService.toRemoteConfigParameters(marker)
            if (needMigrateABTest) updateConfig()
        } else if (!trySearchLocalExperiment()) {
            userConfigService.toRemoteConfigParameters(null)
            startSearchExperiment()
        }
    }

    private fun offerCallBacks() {
        // involved holds the experiments the backend assigned to this user; suitable holds those
        // that were offered.
        abTestConfigService.setOfferUpdate { involved, suitable ->
            QueueManager.runIncoming {
                // The value is read before the task is stopped. A reply outside the window only
                // records refusals when nothing was assigned and is otherwise dropped.
                var isValidCall = taskService.activationTask.isTimeoutValid

                taskService.activationTask.stopTask()
                if (!isValidCall) {
                    if (involved.isEmpty()) {
                        remoteConfigService.markAsRefused(suitable.suitableExperiments)
                    }
                    return@runIncoming
                }

                // When nothing is assigned, every offered experiment is refused, pending remote
                // parameters are applied, and the search restarts with local parameters.
                if (involved.isEmpty()) { // нет назначенного эксперимента
                    remoteConfigService.markAsRefused(suitable.suitableExperiments)
                    Logger.info(
                        "[A/B-Test Module] Suitable experiments [${suitable.suitableExperiments}] marked as refused"
                    )
                    if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                        // работа с kvs
                        updateConfig()
                    }
                    restartSearchExperiment()
                    return@runIncoming
                }

                // Only the first assigned experiment is used; for example, with involved [A, B]
                // the marker is built from A's id and group.
                val foundExperiment = involved.firstOrNull()
                isValidCall = foundExperiment != null
                if (!isValidCall) return@runIncoming

                val marker = with(foundExperiment!!) { ExperimentMarker(id, group) }
                Logger.info(
                    "[A/B-Test Module] Offer accept experiment id:[${marker.experimentId}] group:[${marker.group}]"
                )
                involvedExpService.activateExperimentMarker(marker)

                // Every parameter key of the newly active experiment is recorded with the AbTest
                // source, so the listener sees those keys as coming from the test.
                val updatedKeys = mutableMapOf<String, DTDRemoteConfigSource>()
                remoteConfigService.activeExperimentParameterKeys
                    .forEach { updatedKeys[it] = DTDRemoteConfigSource.AbTest }
                remoteConfigService.saveUpdatedKeys(updatedKeys)

                eventController.setExperimentMarker(marker)
                // Clearing the provider ends the search; once a marker is set, events carry it
                // instead of being inspected.
                eventController.eventProvider = null

                startReportSending()
                updateConfig()
            }
        }

        // With no connection, the offer request is retried only while the app is in the foreground
        // and the activation window is still open.
        abTestConfigService.setOfferNoConnection {
            QueueManager.runIncoming {
                if (isApplicationForeground) {
                    if (taskService.activationTask.isTimeoutValid) {
                        abTestConfigService.receiveAbBackendOffers()
                    }
                }
            }
        }

        abTestConfigService.setOfferUserChanged { ex -> Logger.warning(message = "", ex = ex) }
    }

    /**
     * Buffered events are flushed before reporting stops, so events sent before the hit go out
     * without a marker. The provider is cleared so that no further search runs while the offer is
     * pending. The task block runs the timeout handling and then restarts the search.
     */
    private fun processFoundExperiments(suitableExperiments: List<Long>) {
        Logger.info("[A/B-Test Module] Suitable experiment is found!")

        reportService.sendBufferedEvents()
        with(eventController) {
            stopReportSending()
            eventProvider = null
        }
        suitableExpService.suitableExperiments = suitableExperiments
        abTestConfigService.receiveAbBackendOffers()
        taskService.activationTask.launchTask {
            timesUpOnActivatingFoundExperiment()
            restartSearchExperiment()
        }
    }

    /**
     * fullReset false restores local parameters and true restores defaults (resetConfig uses
     * true). The marker is then cleared and the search provider reinstalled before reporting
     * resumes.
     */
    private fun restartSearchExperiment(fullReset: Boolean = false) {
        if (fullReset) userConfigService.resetParametersToDefaults()
        else userConfigService.resetParametersToLocal()
        involvedExpService.clearExperimentMarker()
        eventController.setExperimentMarker(null)
        eventController.eventProvider = { evt -> searchSuitableExperiment(evt) }
        startReportSending()
    }

    /**
     * Looks for suitable experiments while no marked experiment is found;
     * a hit freezes the event and starts the offer request.
     */
    private fun searchSuitableExperiment(eventObject: EventObject?) {
        // Once a marker exists, events are no longer inspected.
        if (involvedExpService.isMarkedExperimentFound()) {
            return
        }

        val suitable = suitableExpService.searchSuitableExperiments(eventObject)
        // Nothing happens while reporting is disabled. processFoundExperiments disables it, so a
        // second hit during a pending offer is ignored.
        if (eventController.isReportSendingEnable()) {
            if (suitable.isNotEmpty()) {
                // A null event comes from level or people changes, and then there is nothing to
                // freeze.
                eventObject?.let { eventController.freezeEvent(it) }
                processFoundExperiments(suitable)
            }
        }
    }

    /**
     * Level and people changes rebuild the audience state and rerun the search against it without
     * an event.
     */
    private fun servicesCallBacks() {
        userService.setLevelIsChanged { level ->
            val lastAudienceStateLevel = suitableExpService.getAudienceStateLevel()
            // The handler acts only when no level is stored in the audience state or the level
            // differs; for example, stored 5 and new 5 is ignored, while stored 5 and new 6
            // triggers a rebuild.
            if (lastAudienceStateLevel == null || level != lastAudienceStateLevel) {
                userConfigService.currentUserLevel = level
                updateAudienceState(null)
                searchSuitableExperiment(null)
            }
        }

        userService.setUsersIdsForDelete { ids -> remoteConfigService.deleteRemoteDataForUsers(ids) }

        peopleService.setPeopleCardIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }

        // With a listener present, a new user only gets the active config folder renamed to it.
        // Any other user switch, and every switch when no listener is set, runs the full
        // changeUser reset.
        userService.setUserIsChanged { isNew ->
            if (remoteConfigListener != null) {
                if (isNew) {
                    val userId = userService.activeUserId
                    val isDefaultUser = userService.isDefaultUser

                    Core.instance.remoteConfigStorage.renameActiveConfigFolder(
                        userId,
                        isDefaultUser
                    )
                } else changeUser()
            } else changeUser()
        }
    }

    /**
     * The frozen event is cleared before reporting restarts, and then any buffered events are
     * sent.
     */
    fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Searches once against the current audience without an event, then installs the provider so
     * that later events are searched too.
     */
    fun startSearchExperiment() {
        updateAudienceState(null)
        searchSuitableExperiment(null)
        eventController.eventProvider = { evt -> searchSuitableExperiment(evt) }
    }

    /**
     * Runs when the offer wait expires: pending suitable experiments are marked processed, and any
     * remote parameters not yet applied are written out.
     */
    private fun timesUpOnActivatingFoundExperiment() {
        val suitableExperiments = suitableExpService.suitableExperiments
        if (suitableExperiments.isNotEmpty()) {
            Logger.warning(
                "[A/B-Test Module] Involved experiments [${suitableExperiments.joinToString(", ")}] was cancelled.\n\tReason: time is over"
            )
            suitableExpService.markAsProcessed(suitableExperiments)
        }

        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
            updateConfig()
        }
    }

    /**
     * Unless testing experiments are meant to be cached, a saved marker that points at a testing
     * experiment is refused and cleared, so actualization does not restore it.
     */
    private fun tryClearTestExperiment() {
        if (!involvedExpService.isNeedCacheTestingExperiment()) {
            val marker = involvedExpService.tryLoadExperimentMarker()
            marker?.experimentId?.let { id ->
                if (involvedExpService.isExperimentTesting(id)) {
                    remoteConfigService.markAsRefused(listOf(id))
                    involvedExpService.clearExperimentMarker()
                }
            }
        }
    }

    /**
     * Returns true only when local experiments exist and at least one matches, in which case an
     * offer has already been started and callers skip their default path.
     */
    private fun trySearchLocalExperiment(): Boolean {
        if (suitableExpService.hasLocalExperiments()) {
            updateAudienceState(null)
            val suitable = suitableExpService.searchSuitableExperiments(null)
            if (suitable.isNotEmpty()) {
                processFoundExperiments(suitable)
                return true
            }
        }
        return false
    }

    /**
     * Returns true whenever an active experiment has started, even when there were no pending
     * parameters to apply.
     */
    private fun tryUpdateParametersOnActiveExperiment(): Boolean {
        if (involvedExpService.isActiveExperimentStarted()) {
            if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                // работа с kvs
                updateConfig()
            }
            return true
        }
        return false
    }

    /**
     * userData is non-null only on the backend config path; other callers pass null.
     */
    private fun updateAudienceState(userData: UserData?) {
        val userLevel = userConfigService.currentUserLevel
        val people = People(
            userLevel.toLong(),
            0L,
            peopleService.getParameters(true),
            null
        )
        val audLocalData = AudienceLocalData(
            displayDiagonal = projectService.deviceResolution.screenInches,
            country = remoteConfigService.userProperties?.country,
            language = projectService.deviceConstants.language,
            userLevel = userLevel
        )
        // Existing check marks are removed before the update so that every experiment is
        // re-evaluated against the new audience.
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(audLocalData, people, userData)
    }

    /**
     * Registers the two config handlers. A reply updates parameters and experiments, reconciles
     * the changed keys and then decides whether to wait, keep the active experiment, start an
     * offer or start searching. With no connection, only expired experiments are handled.
     */
    private fun prepareBackendCallBacks() {
        // backend receive
        abTestConfigService.setConfigUpdate { config ->
            QueueManager.runIncoming {
                // Collects the keys that were updated or deleted while parameters were applied,
                // and feeds updateKeysWithActiveExperiment.
                val logAccumulator = RemoteConfigDiff()

                val projectVersion = remoteConfigService.remoteParametersProjectVersion
                val lastSavedVersion = remoteConfigService.lastSavedRemoteVersion
                // This is the path after resetActiveConfigData: the first reply clears the version
                // and stops here, so nothing from it is applied.
                if (lastSavedVersion != null && remoteConfigService.resetConfigState) {
                    remoteConfigService.clearVersion()
                    remoteConfigService.resetConfigState = false
                    return@runIncoming
                }

                val remoteVersion = config.remoteVersion
                // A missing or different version replaces the parameters; a matching one updates
                // them in place. For example, stored 3 and remote 4 takes the apply branch.
                if (projectVersion == null || projectVersion != remoteVersion) {
                    val appliedLog = remoteConfigService.applyNewRemoteParameters(config)
                    logAccumulator.add(appliedLog)
                } else {
                    val updatedLog = remoteConfigService.updateCurrentRemoteParameters(config)
                    logAccumulator.add(updatedLog)
                }

                // The keys are captured before experiments are reapplied so that an expired
                // experiment's keys can still be invalidated below.
                val previousActiveExperimentKeys =
                    remoteConfigService.activeExperimentParameterKeys // список изменяемых ключей активного эсперимента

                val projectExperimentsVersion = remoteConfigService.abTestsProjectVersion
                // Experiments are reapplied when no version is stored, when the version changed,
                // or when any experiment in the reply is marked testing.
                val haveTesting = config.abExperiments.firstOrNull { exp -> exp.isTesting } != null
                if (projectExperimentsVersion != null) {
                    val experimentsVersion = config.experimentsVersion
                    if (projectExperimentsVersion != experimentsVersion || haveTesting) {
                        remoteConfigService.applyAbTestConfig(config)
                        remoteConfigService.applyExperiments(config.abExperiments)
                    }
                } else {
                    remoteConfigService.applyAbTestConfig(config)
                    remoteConfigService.applyExperiments(config.abExperiments)
                }
                remoteConfigService.createExperimentState()

                // An expired active experiment is stopped and its marker removed from outgoing
                // events.
                var experimentExpired = remoteConfigService.activeExperimentIsExpired()
                if (experimentExpired) {
                    involvedExpService.stopActiveExperiment()
                    eventController.setExperimentMarker(null)
                }

                // обновляем список измененных параметров
                val updatedKeys =
                    updateKeysWithActiveExperiment(
                        previousActiveExperimentKeys,
                        logAccumulator,
                        experimentExpired
                    )
                remoteConfigService.saveUpdatedKeys(updatedKeys)

                // Backend summary data is enriched and used to rebuild the audience before any
                // search.
                val userData = remoteConfigService.enrichUserData(config.summaryBackendData)

                updateAudienceState(userData)
                // если нашли в прошлом
                if (suitableExpService.suitableExperiments.isNotEmpty()
                ) {
                    return@runIncoming
                } else if (tryUpdateParametersOnActiveExperiment() || trySearchLocalExperiment()) {
                    return@runIncoming
                } else {
                    if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                        // работа с kvs
                        updateConfig()
                    }
                    startSearchExperiment()
                }
            }
        }
        // Without a connection, only expired experiments are pruned; further work happens only
        // when the active experiment itself has expired.
        abTestConfigService.setConfigUpdateNoConnection {
                QueueManager.runIncoming {
                    val previousActiveExperimentKeys =
                        remoteConfigService.activeExperimentParameterKeys // список изменяемых ключей активного эсперимента
                    remoteConfigService.deleteExpiredExperiments()
                    var experimentExpired = remoteConfigService.activeExperimentIsExpired()

                    if (experimentExpired) {
                        involvedExpService.stopActiveExperiment()
                        eventController.setExperimentMarker(null)
                        // An empty diff is passed, so only the expired experiment's own keys are
                        // invalidated.
                        val updatedKeys =
                            updateKeysWithActiveExperiment(
                                previousActiveExperimentKeys,
                                RemoteConfigDiff(),
                                experimentExpired
                            )
                        remoteConfigService.saveUpdatedKeys(updatedKeys)
                        if (!trySearchLocalExperiment()) {
                            if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                                // работа с kvs
                                updateConfig()
                            }
                            startSearchExperiment()
                        }
                    }
                }
            }
    }

    /**
     * Does nothing when there is no active user. Otherwise the parameters are rebuilt without a
     * marker, set as the new config, written for the user, and reported to the listener as one
     * change entry per changedConfigParams entry.
     */
    fun updateConfig() {
        userService.activeUserId?.let { userId ->
            userConfigService.toRemoteConfigParameters(null)
            val userConfig = userConfigService.userConfig
            val changedKeys = userConfigService.changedConfigParams
            remoteConfigService.clearUpdatedKeys()
            Core.instance.remoteConfigStorage.updateNewConfig(userConfig)
            Core.instance.remoteConfigStorage.writeConfig(
                userId,
                userService.isDefaultUser,
                userConfig
            )
            remoteConfigListener?.let {
                val updates = changedKeys.map { entry ->
                    DTDRemoteConfigChangeKey(entry.key, entry.value)
                }
                it.onChanged(DTDRemoteConfigUpdate(updates))
            }
        }
    }

    /**
     * Maps each changed key to the source it now comes from. Example: experiment keys [a, b],
     * expired, diff updated {a, c}, no remote defaults gives a Remote, b Defaults, c Remote. If
     * not expired, a and b are dropped from the diff, so only c Remote is returned.
     */
    private fun updateKeysWithActiveExperiment(
        activeExperimentParameterKeys: List<String>,
        logAccumulator: RemoteConfigDiff,
        experimentExpired: Boolean
    ): Map<String, DTDRemoteConfigSource> {
        val invalidatedParams = mutableMapOf<String, DTDRemoteConfigSource>()
        // The work happens on a copy, so the key removals below are made on resultLog rather than
        // on the variable passed in.
        val resultLog = logAccumulator.copy()

        if (experimentExpired) {
            val defaultsKeys = remoteConfigService.actualRemoteDefaultKeys
            activeExperimentParameterKeys.forEach { key ->
                if (resultLog.updatedKeys.contains(key) || defaultsKeys.contains(key)) {
                    invalidatedParams[key] = DTDRemoteConfigSource.Remote
                } else {
                    invalidatedParams[key] = DTDRemoteConfigSource.Defaults
                }
            }
        } else {// eliminate default marker
            // Keys the running experiment controls are removed from the diff, so they keep their
            // AbTest source instead of being reported as Remote or Defaults.
            activeExperimentParameterKeys.forEach { key ->
                resultLog.updatedKeys -= key // если в обновленных но не применен
                resultLog.deletedKeys -= key // если удален до вступления
            }
        }

        // Entries from the expired branch are not overwritten; remaining updated keys become
        // Remote and remaining deleted keys become Defaults.
        resultLog.updatedKeys.forEach { key ->
            if (!invalidatedParams.containsKey(key)) {
                invalidatedParams[key] = DTDRemoteConfigSource.Remote
            }
        }

        resultLog.deletedKeys.forEach { key ->
            if (!invalidatedParams.containsKey(key)) {
                invalidatedParams[key] = DTDRemoteConfigSource.Defaults
            }
        }

        return invalidatedParams
    }

    /**
     * The search provider is installed on return to the foreground only when no marked experiment
     * exists and no provider is already set.
     */
    override fun startActivity() {
        isApplicationForeground = true
        if (!involvedExpService.isMarkedExperimentFound()) {
            if (eventController.eventProvider == null) {
                eventController.eventProvider = { searchSuitableExperiment(it) }
            }
        }
    }

    /**
     * If an offer is still being awaited, the wait is abandoned: the task stops, reporting
     * resumes, the suitable experiments are marked processed and the marker is cleared.
     */
    override fun stopActivity() {
        isApplicationForeground = false
        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()

            startReportSending()

            with(suitableExpService) {
                markAsProcessed(suitableExperiments)
            }
            involvedExpService.clearExperimentMarker()
        }

        // The provider is always cleared, so no search runs while the app is in the background.
        eventController.eventProvider = null

    }
}
