/*
 * Sends the remote config and offer requests to the backend and routes each answer to the callback
 * set for it. Everything a request needs, including the body, app key, waiting limit and user row
 * id, is taken on the calling thread before the task is queued on the network thread. A config
 * answer passes the backend ids it carries to the analytics config service on the incoming queue,
 * whether or not it comes in time to be applied. An offer answer goes to the offer callback only
 * if the same user is still active, and to the user-changed callback otherwise; an unset callback
 * drops its answer.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.BackendUserCard
import com.eltenix.analytics.internal.backend.RemoteConfigRequestData
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiments
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.RemoteOfferNoConnection
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.IProjectService
import java.util.concurrent.Executors

/**
 * The requests run one after another on their own thread. A config that comes later than
 * initialData.abConfigWaiting seconds (when above 0) is not applied: the SDK went on without it.
 */
internal class AbTestConfigService(
    private val backendRepository: IBackendRepository,
    private val stateManager: IStateManager,
    private val projectService: IProjectService,
    private val userConfigService: IUserConfigService,
    private val abTestManager: IAbTestManager,
    private val initialData: ABTestInitialData,
    private val analyticsConfigService: IAnalyticsConfigService
) : IAbTestConfigService {
    /**
     * With one thread, a config request and an offer request never run at once, and they go in the
     * order they were made.
     */
    private val network = Executors.newSingleThreadExecutor { task ->
        Thread(task, "eltenix-ab-network").apply { isDaemon = true }
    }
    private var onConfig: ((RemoteConfig) -> Unit)? = null
    private var onConfigNoConnection: (() -> Unit)? = null
    private var onOffer: ((List<InvolvedExperiment>, SuitableExperiments) -> Unit)? = null
    private var onOfferNoConnection: (() -> Unit)? = null
    private var onOfferUserChanged: ((Throwable) -> Unit)? = null

    override fun receiveABConfig() {
        val constants = projectService.deviceConstants
        val userCard = BackendUserCard(constants.language, userConfigService.currentUserLevel, constants.deviceVersionKey)
        val versions = Versions(abTestManager.remoteVersion, abTestManager.experimentsVersion)
        val message = BackendMessage(RemoteConfigRequestData(versions, userCard).getJson(), stateManager.getIdentifiers())
        val appKey = stateManager.appKey
        // Seconds to milliseconds: a waiting time of 3 gives 3000 ms, and 0 or less turns the
        // lateness check off.
        val waitingMillis = (initialData.abConfigWaiting * 1000).toLong()
        // Taken when the task is queued, so time spent waiting behind an earlier request counts
        // toward the limit.
        val sentAt = System.currentTimeMillis()
        network.execute {
            val result = backendRepository.requestABTestConfig(appKey, message)
            // With a limit of 3000 ms, an answer 3200 ms after sentAt is late; with the limit off,
            // no answer is.
            val late = waitingMillis > 0 && System.currentTimeMillis() - sentAt > waitingMillis
            // The backend ids of the user come with the config (AbTestLogic turns off their own request).
            if (result is RemoteConfig) QueueManager.runIncoming {
                analyticsConfigService.updateUserBackendIds(result.summaryBackendData.userIdentifications)
            }
            when {
                // Runs on the network thread, not on the incoming queue.
                result is RemoteConfig && !late -> onConfig?.invoke(result)
                // A late config takes the no-connection way, though its backend ids were still
                // handed on above; an answer of any other type is only logged.
                result is RemoteConfig || result == RemoteConfigNoConnection -> {
                    if (late) Logger.warning("[A/B-Test Module] The remote config came after $waitingMillis ms and is not applied")
                    onConfigNoConnection?.invoke()
                }
                else -> Logger.error("[A/B-Test Module] The remote config answer can't be read")
            }
        }
    }

    override fun receiveAbBackendOffers() {
        val suitable = SuitableExperiments(abTestManager.suitableExperiments)
        val message = BackendMessage(suitable.getJson(), stateManager.getIdentifiers())
        val appKey = stateManager.appKey
        // The user row id at request time, compared when the answer comes.
        val userId = stateManager.getActiveUser().idKey
        network.execute {
            when (val result = backendRepository.requestABTestOffer(appKey, message)) {
                is InvolvedExperiments -> QueueManager.runIncoming {
                    // The check runs on the incoming queue, in the same task as the callback it
                    // chooses.
                    if (stateManager.getActiveUser().idKey == userId) onOffer?.invoke(result.involvedExperiments, suitable)
                    else onOfferUserChanged?.invoke(
                        IllegalStateException("[A/B-Test Module] The user changed while the offer for ${suitable.suitableExperiments} was requested")
                    )
                }
                // Unlike the offer callbacks above, this runs on the network thread.
                RemoteOfferNoConnection -> onOfferNoConnection?.invoke()
                else -> Logger.error("[A/B-Test Module] The offer answer can't be read")
            }
        }
    }

    /**
     * Callbacks are read when an answer arrives, so one set after a request was queued still gets
     * that request's answer.
     */
    override fun setConfigUpdate(onConfig: (RemoteConfig) -> Unit) {
        this.onConfig = onConfig
    }

    override fun setConfigUpdateNoConnection(onNoConnection: () -> Unit) {
        onConfigNoConnection = onNoConnection
    }

    override fun setOfferUpdate(onOffer: (List<InvolvedExperiment>, SuitableExperiments) -> Unit) {
        this.onOffer = onOffer
    }

    override fun setOfferNoConnection(onNoConnection: () -> Unit) {
        onOfferNoConnection = onNoConnection
    }

    override fun setOfferUserChanged(onUserChanged: (Throwable) -> Unit) {
        onOfferUserChanged = onUserChanged
    }
}
