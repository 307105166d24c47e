/*
 * Turns the public analytics calls (levels, currencies, progression, user ids, tracking switches)
 * into domain events, queues them through eventsService and flushes them through reportService.
 * All services are fetched from servicesFactory when the object is built. The started flag and the
 * userCounting and onBackendIdentifiersUpdate callbacks are the only state held here; everything
 * else lives in the services. prepareCallBacks wires timer, config, report and people handlers,
 * and startSDK (through tryStartSDK or setTrackingAvailability) then sends saved accruals and
 * device info and opens a session. Most event methods need a session id from activityService and
 * silently do nothing without one.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context
import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AdImpression
import com.eltenix.analytics.internal.domain.events.Alive
import com.eltenix.analytics.internal.domain.events.CurrentBalance
import com.eltenix.analytics.internal.domain.events.DeviceInfo
import com.eltenix.analytics.internal.domain.events.LevelUp
import com.eltenix.analytics.internal.domain.events.Referral
import com.eltenix.analytics.internal.domain.events.TrackingStatus
import com.eltenix.analytics.internal.domain.events.correncyPayment.VirtualCurrencyPayment
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionParameter
import com.eltenix.analytics.internal.domain.events.session.SessionStart
import com.eltenix.analytics.internal.domain.events.session.UserEngagement
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialConnect
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialPost
import com.eltenix.analytics.internal.domain.events.tutorial.Tutorial
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import com.eltenix.analytics.internal.utils.IService
import com.eltenix.analytics.internal.utils.Service
import com.eltenix.analytics.internal.validator.Validator
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.ceil

/**
 * Each service reference is read from servicesFactory once, during construction, and kept for the
 * life of the instance.
 */
internal class AnalyticsLogic(
    private val servicesFactory: IServicesFactory,
    private val context: Context
) : IAnalyticLogic {
    private val projectService: IProjectService = servicesFactory.getProjectService()
    private val userService: IUserService = servicesFactory.getUserService()
    private val activityService: IActivityService = servicesFactory.getActivityService()
    private val analyticsConfigService: IAnalyticsConfigService =
        servicesFactory.getAnalyticsConfigService()
    private val currencyAccrualService: ICurrencyAccrualService =
        servicesFactory.getCurrencyAccrualService()
    private val eventsService: IEventsService = servicesFactory.getEventsService()
    private val reportService: IReportService = servicesFactory.getReportService()
    private val levelResourceService: ILevelResourceService =
        servicesFactory.getLevelResourceService()
    private val timerService: ITimerService = servicesFactory.getTimerService()
    private val peopleService: IPeopleService = servicesFactory.getPeopleService()
    private val subscriptionService: ISubscriptionService =
        servicesFactory.getSubscriptionService()

    /**
     * Receives the userCounting value of each SDK config update in prepareConfigCallback; while
     * null, that value is not reported back.
     */
    private var userCounting: ((Boolean) -> Unit)? = null

    /**
     * Kept both here, for forceUpdate, and in analyticsConfigService through
     * setOnBackendIdentifiersUpdate.
     */
    private var onBackendIdentifiersUpdate: ((Long) -> Unit)? = null
    /**
     * Started on every startActivity call and stopped only when stopActivity finds an active
     * activity.
     */
    private val sessionService: IService = Service(context.applicationContext)
    /**
     * Becomes true only at the end of startSDK; setTrackingAvailability(true) uses it to choose
     * between restarting the session and a full startSDK.
     */
    private var started = false
    private val userChangeLock = ReentrantLock()

    /**
     * Exposes the boolean counting mode as 1 or 0.
     */
    override fun getCountingFlag(): Int =
        if (projectService.isUserCounting()) 1 else 0

    override fun getActiveUserId(): String? {
        return userService.getActiveUserId()
    }

    override fun getCustomEventParamsCount(): Int {
        return projectService.paramsCount()
    }

    override fun getObfuscatedAccountId(completionHandler: (accountId: String) -> Unit) {
        completionHandler(projectService.getObfuscatedAccountId())
    }

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        completionHandler(projectService.getTrackingAvailable())
    }

    /**
     * Reuses the stored device identifiers instead of asking analyticsConfigService, and calls the
     * callback only when they are valid and a callback is set; startSDK takes this path when ids
     * are already stored and no reset is needed.
     */
    override fun forceUpdate() {
        val deviceIdentifiers = projectService.getDeviceIdentifiers()
        if (deviceIdentifiers.isValid) {
            onBackendIdentifiersUpdate?.let { it(deviceIdentifiers.eltenixId) }
        }
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        completionHandler(userService.getUserLevel())
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.getDeviceIdentifiers().deviceIdentifier)
    }

    override fun getOnBackendIdentifiersUpdate(): ((Long) -> Unit)? = onBackendIdentifiersUpdate

    /**
     * A missing active user is reported as an empty string, so the handler is always called.
     */
    override fun getUserId(completionHandler: (String) -> Unit) {
        val userId = userService.getActiveUserId()
        if (userId != null) {
            completionHandler(userId)
        } else {
            completionHandler("")
        }
    }

    override fun getUserCounting(): ((Boolean) -> Unit)? = userCounting

    override fun getSDKVersion(completionHandler: (version: String) -> Unit) {
        completionHandler(projectService.getSDKVersion())
    }

    /**
     * Users whose userId is null are dropped; 1 marks the default user and 0 every other user, and
     * if two users share an id, toMap keeps the last one.
     */
    override fun getUsersData(): MutableMap<String, Int> =
        userService.getAllUsers()
            .mapNotNull {
                it.userId?.let { id ->
                    id to if (it.isDefaultUser) 1 else 0
                }
            }.toMap()
            .toMutableMap()

    override fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ) {
        // Without a session id the impression is dropped and nothing is logged.
        activityService.getSessionId()?.let { id ->
            AdImpression(
                id,
                network,
                revenue,
                "sdk",
                placement,
                unit,
                userService.getInProgressData()
            ).also {
                eventsService.addEvent(it)
            }
        }
    }

    /**
     * Acts only on a change of state: enabling while disabled sets the flag and queues
     * TrackingStatus(true); disabling while enabled wipes queued events, reports and resources,
     * stops timers, then clears the flag and invalidates backend ids. The two branches test
     * opposite statuses, so at most one runs. Unlike setTrackingAvailability, the session is
     * neither started nor stopped here. A configured level is applied either way.
     */
    override fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration) {
        val trackingAvailability = validConfiguration.trackingAvailability
        if (!projectService.getTrackingAvailable() && trackingAvailability == DTDTrackingStatus.Enable) {
            projectService.setTrackingAvailable(true)
            eventsService.addEvent(TrackingStatus(true))
        }
        if (projectService.getTrackingAvailable() && trackingAvailability == DTDTrackingStatus.Disable) {
            removeEventsAndResources()
            timerService.stopTimers()
            projectService.setTrackingAvailable(false)
            analyticsConfigService.invalidateUserBackendIds()
        }
        validConfiguration.currentLevel?.let { setCurrentLevel(it) }
    }

    /**
     * Each accrual is stored twice: as a level resource, later read by levelUp for its spent,
     * earned and bought totals, and as a currency accrual resource, later turned into a
     * CurrencyAccrual event by addCurrencyAccrual. There is no session check, so accruals are kept
     * even before a session starts.
     */
    override fun currencyAccrual(
        currencyName: String,
        amount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        amount.toLong().also {
            // LevelResourceType is looked up from the accrual type's numeric value.
            levelResourceService.addLevelResource(
                LevelResource(
                    type = LevelResourceType.fromLong(accrualType.value),
                    name = currencyName,
                    amount = it
                )
            )
        }
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualResource(
                type = accrualType,
                name = currencyName,
                amount = amount.toLong(),
                source = source
            )
        )
    }

    /**
     * Sent at most once until the active user's sent mark is cleared, which in this class happens
     * only in setUserId when a counted non-default user switches away. The return inside let
     * leaves currentBalance itself.
     */
    override fun currentBalance(balances: MutableMap<String, Long>) {
        activityService.getSessionId()?.let { id ->
            if (userService.isBalanceSentForActiveUser()) {
                Logger.warning("The CurrentBalance event is already sent, in this game session", null)
                return
            }
            val level = userService.getUserLevel()
            CurrentBalance(id, balances, level).also {
                eventsService.addEvent(it)
            }
            // The mark is set after queueing, so a later call in the same session hits the warning
            // above.
            userService.changeCurBalanceSentMark(true)
        }
    }

    /**
     * Level and in-progress data are read at call time; parameters are passed through unchanged.
     */
    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        activityService.getSessionId()?.let { id ->
            CustomEvent(
                userService.getUserLevel(),
                id,
                eventName,
                parameters,
                userService.getInProgressData()
            ).also {
                eventsService.addEvent(it)
            }
        }
    }

    /**
     * Needs a started location whose name matches eventName, otherwise only a warning is logged.
     * If there is no session the location is kept, so the call can be repeated later. After
     * queueing, a people event is generated, buffered events are flushed and the location is
     * cleared.
     */
    override fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ) {
        val location = userService.getLocation()
        if (location == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events", null)
            return
        }
        if (location.name != eventName) {
            Logger.warning(
                "Progression event can't be finished!\n\tStarted progression event name is [" +
                        location.name + "]\n\tCurrent event name is [" + eventName + "]",
                null
            )
            return
        }
        activityService.getSessionId()?.let { sessionId ->
            val currentTimeMillis = System.currentTimeMillis()
            // A positive caller duration wins; otherwise the elapsed time since the location
            // started is used in whole seconds, rounded up.
            val duration = if (parameters.duration > 0) {
                parameters.duration
            } else {
                // For example, a start 2,300 ms ago gives ceil(2.3) = 3 seconds, and a start in
                // the same millisecond gives 0.
                ceil((currentTimeMillis - location.timestamp).toDouble() / 1000).toInt()
            }
            val progressionParameter = ProgressionParameter(
                parameters.successfulCompletion,
                if (duration == 0) null else duration,
                location.difficulty,
                location.source
            )
            ProgressionEvent(
                sessionId,
                userService.getUserLevel(),
                eventName,
                progressionParameter,
                parameters.spent,
                parameters.earned
            ).also {
                eventsService.addEvent(it)
            }
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            userService.clearLocation(false)
            Logger.info("The ProgressionEvent: [$eventName] is finished")
        }
    }

    /**
     * Pending accruals are flushed first so they carry the old level. The level resources
     * collected so far are attached, and they are cleared only after the LevelUp event is queued
     * and flushed.
     */
    override fun levelUp(toNextLevel: Int, balances: MutableMap<String, Long>) {
        activityService.getSessionId()?.let { sessionId ->
            addCurrencyAccrual()
            val actualUserLevel = userService.getUserLevel()
            val levelUp = LevelUp(
                toNextLevel,
                sessionId,
                balance = balances,
                inProgress = userService.getInProgressData()
            )
            // Totals are attached only for a single-step rise: from level 4 to 5 they are sent,
            // but from 4 to 7, or back to 3, the event carries none.
            if (toNextLevel == actualUserLevel + 1) {
                val numberOfCurrencies = projectService.getNumberOfCurrencies()
                levelUp.spent = levelResourceService.getSpendResources(numberOfCurrencies)
                levelUp.earned = levelResourceService.getEarnedResources(numberOfCurrencies)
                levelUp.bought = levelResourceService.getBoughtResources(numberOfCurrencies)
            }
            // resourceAggregation gets true here, while setCurrentLevel passes false.
            userService.resourceAggregation(true)
            userService.setUserLevel(toNextLevel)
            eventsService.addEvent(levelUp)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            currencyAccrualService.removeResourcesForActiveUser()
        } ?: run {
            if (!projectService.getTrackingAvailable()) {
                userService.setUserLevel(toNextLevel)
            }
        }
    }

    /**
     * Registers handlers on the timer, config, report and people services; until this runs, those
     * services have no handlers from this class.
     */
    override fun prepareCallBacks() {
        prepareTimersCallback()
        prepareConfigCallback()
        prepareReportSendCallback()
        preparePeopleCardCallback()
    }

    /**
     * Skipped once the referrer mark is set, either here or by sendReferrer. The mark is set only
     * after the event is queued in a session, so a call made without a session can be repeated.
     * Missing map keys become null fields.
     */
    override fun referrer(utmData: MutableMap<DTDReferralProperty, String?>) {
        if (projectService.isRefererSent()) {
            Logger.info("The referrer has been sent")
            return
        }
        activityService.getSessionId()?.let { sessionId ->
            val source = utmData[DTDReferralProperty.Source]
            val campaign = utmData[DTDReferralProperty.Campaign]
            val content = utmData[DTDReferralProperty.Content]
            val medium = utmData[DTDReferralProperty.Medium]
            val term = utmData[DTDReferralProperty.Term]
            val referral = Referral(
                sessionId,
                source = source,
                campaign = campaign,
                content = content,
                medium = medium,
                term = term
            )
            eventsService.addEvent(referral)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            projectService.setRefererSent(true)
        }
    }

    /**
     * Guards run in order: fromUserId must exist, toUserId must differ from the device id, and the
     * two ids must differ. Any of these failures only logs a warning.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val allUsers = userService.getAllUsers()
        val fromUser = allUsers.find { it.userId == fromUserId }
        if (fromUser == null) {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!", null)
            return
        }
        val deviceIdentifiers = projectService.getDeviceIdentifiers()
        if (toUserId == deviceIdentifiers.deviceIdentifier) {
            Logger.warning(
                "The toUserId matches the device ID [" + deviceIdentifiers.deviceIdentifier +
                        "]!\n\tReplace not possible!",
                null
            )
            return
        }
        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!", null)
            return
        }
        // Captured before any change, so the later checks compare against the active user as it
        // was before the replacement.
        val activeUserId = userService.getActiveUserId()
        val existedUser = allUsers.find { it.userId == toUserId }
        // An existing user already holding toUserId is deleted with all its data. If that user was
        // active, fromUserId is activated first, so the active user is not the one removed.
        existedUser?.let {
            //если двигаемся на вновь создавший анонимный аккаунт, то меняем айди активного
            if (activeUserId == toUserId) {
                userService.activateUser(fromUserId)
            }
            //удаляем старый аккаунт
            removeUsers(listOf(it))
        }
        //переименовываем папку с настройками аналитики
        if (activeUserId != fromUserId && activeUserId != toUserId) {
            // The config folder is renamed here only when neither id is active.
            Core.getInstance().getRemoteConfigStorage().renameConfig(fromUserId, toUserId)
        }
        //применяем остальные ребрендинги
        userService.replaceUserId(fromUser, toUserId)
        // Backend ids are requested only when identifier requests are enabled, none are stored and
        // tracking is on.
        if (userService.isIdentifierRequestsEnable() && !userService.hasElteNixIds() && projectService.getTrackingAvailable()) {
            analyticsConfigService.receiveUserBackendIds()
        }
        // The last condition is true only when the replacement changed the active user's id, which
        // clears its location for counted non-default users.
        if (!userService.isDefaultUser() && projectService.isUserCounting() && activeUserId != userService.getActiveUserId()) {
            userService.clearLocation(true)
        }
        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
        //если было переименование активного аккаунта
        if (activeUserId == fromUserId || activeUserId == toUserId) {
            sendDeviceInfo()
            sendBufferedEvents()
        }
    }

    /**
     * The people event is generated first so that it goes out in the same flush.
     */
    override fun sendBufferedEvents() {
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    /**
     * A real change flushes pending accruals at the old level, sends buffered events and drops
     * level resources, so totals start fresh at the new level; no LevelUp event is created.
     * Setting the same level only stores it again and logs.
     */
    override fun setCurrentLevel(level: Int) {
        val activeUserId = userService.getActiveUserId()
        if (level != userService.getUserLevel()) {
            addCurrencyAccrual()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }
        userService.setUserLevel(level)
        Logger.info("Set level [" + level + "] for user [" + (activeUserId ?: "") + "]")

    }

    /**
     * Stored locally for forceUpdate and also handed to analyticsConfigService, so both paths call
     * the same callback.
     */
    override fun setOnBackendIdentifiersUpdate(onBackendIdentifiersUpdate: ((Long) -> Unit)?) {
        this.onBackendIdentifiersUpdate = onBackendIdentifiersUpdate
        analyticsConfigService.setOnIdentifiersUpdate(onBackendIdentifiersUpdate)
    }

    /**
     * If the value is unchanged, only a log is written, except that enabling again queues another
     * TrackingStatus(true).
     */
    override fun setTrackingAvailability(availability: Boolean) {
        if (projectService.getTrackingAvailable() == availability) {
            Logger.info("Tracking status is already " + (if (availability) "Enable" else "Disable"))
            if (availability) {
                eventsService.addEvent(TrackingStatus(true))
            }
            return
        }
        if (availability) {
            // The flag is set before the restart, so startActivity and startSDK see tracking as
            // enabled.
            projectService.setTrackingAvailable(availability)
            eventsService.addEvent(TrackingStatus(true))
            // If the SDK has already started, only the session is resumed and config and backend
            // ids are fetched again; otherwise the full startSDK sequence runs.
            if (started) {
                reportService.sendBufferedEvents()
                startActivity()
                analyticsConfigService.receiveAnalyticsConfig()
                analyticsConfigService.receiveUserBackendIds()
            } else {
                startSDK()
            }
        } else {
            // Order when disabling: queued data is wiped, the session is stopped (which can queue
            // an engagement event), TrackingStatus(false) is queued and flushed, and only then is
            // the flag cleared and the backend ids invalidated.
            removeEventsAndResources()
            stopActivity()
            eventsService.addEvent(TrackingStatus(false))
            sendBufferedEvents()
            projectService.setTrackingAvailable(availability)
            analyticsConfigService.invalidateUserBackendIds()
        }
    }

    /**
     * Does nothing without an active user. Each return inside when leaves setUserId itself, so the
     * log and backend-id request below run only after a switch.
     */
    override fun setUserId(newUserId: String) {
        userService.getActiveUserId()?.let { currentUserId ->
            when {
                currentUserId == newUserId -> {
                    Logger.warning("The current userId is equal to the new userId [$newUserId]!", null)
                    return
                }
                newUserId == projectService.getDeviceIdentifiers().deviceIdentifier -> {
                    Logger.warning(
                        "The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible",
                        null
                    )
                    return
                }
                // An empty id is rejected only when the default user is already active.
                userService.isDefaultUser() && newUserId == "" -> {
                    Logger.warning("The current user is already a default user", null)
                    return
                }
                else -> {
                    // Leaving a counted non-default user clears the balance mark, so
                    // currentBalance can be sent again for the next user.
                    if (!userService.isDefaultUser() && projectService.isUserCounting()) {
                        userService.changeCurBalanceSentMark(false)
                    }
                    if (userService.isDefaultUser()) {
                        userService.activateUser(newUserId)
                    } else if (projectService.isUserCounting()) {
                        addCurrencyAccrual()
                        stopActivity()
                        userService.activateUser(newUserId)
                        userService.clearLocation(true)
                        sendDeviceInfo()
                        startActivity()
                        reportService.sendBufferedEvents()
                    } else {
                        userService.activateUser(newUserId)
                    }
                }
            }

            Logger.info(
                "The userId [" + currentUserId + "] changed to [" + userService.getActiveUserId().orEmpty() + "]!",
                null
            )
            if (userService.isDefaultUser()) {
                Logger.debug("Default user activated!")
            }
            // Backend ids are requested for the new user only when requests are enabled, none are
            // stored and tracking is on.
            if (userService.isIdentifierRequestsEnable() && !userService.hasElteNixIds() && projectService.getTrackingAvailable()) {
                analyticsConfigService.receiveUserBackendIds()
            }
        }
    }

    override fun setUserCounting(userCounting: ((Boolean) -> Unit)?) {
        this.userCounting = userCounting
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        activityService.getSessionId()?.let { sessionId ->
            val socialConnect = SocialConnect(
                userService.getUserLevel(),
                sessionId,
                socialNetwork,
                userService.getInProgressData()
            )
            eventsService.addEvent(socialConnect)
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        activityService.getSessionId()?.let { sessionId ->
            val socialPost = SocialPost(
                userService.getUserLevel(),
                sessionId,
                socialNetwork,
                reason,
                userService.getInProgressData()
            )
            eventsService.addEvent(socialPost)
        }
    }

    /**
     * The session service is started on every call, even when the activity is already active or
     * tracking is off.
     */
    override fun startActivity() {
        sessionService.startSessionService()
        if (activityService.isActive()) return
        if (projectService.getTrackingAvailable()) {
            Logger.debug("Start activity")
            // SessionStart is queued and flushed only when activityService reports that a new
            // activity started and a session id exists; timers start whenever tracking is on and
            // no activity was active.
            if (activityService.startActivity()) {
                activityService.getSessionId()?.let { id ->
                    eventsService.addEvent(
                        SessionStart(
                            id,
                            id,
                            userService.getUserLevel(),
                            userService.getInProgressData()
                        )
                    )
                    reportService.sendBufferedEvents()
                }
            }
            timerService.startTimers()
        } else {
            Logger.info("SDK not active!\n\t Tracking status is Disable!")
        }
    }

    /**
     * No session or tracking check: the location is stored right away, and finishProgressionEvent
     * later measures elapsed time from its timestamp and requires the same name.
     */
    override fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ) {
        Location(eventName, parameters.source, parameters.difficulty).also {
            userService.activateLocation(it)
        }
    }

    /**
     * Does nothing when no activity is active. Accruals and the people event are produced while
     * the session is still open.
     */
    override fun stopActivity() {
        if (activityService.isActive()) {
            Logger.debug("Stop activity")
            addCurrencyAccrual()
            peopleService.generatePeopleEvent(false)
            // Read before activityService.stopActivity(), so the engagement event is tied to the
            // session being closed.
            val sessionId = activityService.getSessionId()
            val engagementLength = activityService.stopActivity()
            // A null id or length skips the engagement event without a log, and a zero or negative
            // length skips it with a debug message.
            if (sessionId != null && engagementLength != null) {
                if (engagementLength > 0) {
                    UserEngagement(
                        sessionId,
                        userService.getUserLevel(),
                        engagementLength,
                        userService.getInProgressData()
                    ).also { eventsService.addEvent(it) }
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            sessionService.stopSessionService()
        }
    }

    /**
     * With tracking off, TrackingStatus(false) is sent with sendFlashEvent rather than queued with
     * addEvent, and no session starts.
     */
    override fun tryStartSDK() {
        if (projectService.getTrackingAvailable()) {
            startSDK()
        } else {
            reportService.sendFlashEvent(TrackingStatus(false))
            Logger.info("SDK not active!\n\tTracking status is Disable!")
        }
    }

    override fun tutorial(step: Int) {
        val sessionId = activityService.getSessionId()
        // Each step is recorded once per marked user; the mark is set right after queueing.
        if (sessionId != null && !userService.isTutorialStepMarked(step)) {
            Tutorial(
                userService.getUserLevel(),
                sessionId,
                step,
                userService.getInProgressData()
            ).also { eventsService.addEvent(it) }
            userService.markTutorialStep(step)
            return
        }
        Logger.warning("Tutorial step [$step] is already used")
    }

    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        activityService.getSessionId()?.let { sessionId ->
            val userLevel = userService.getUserLevel()
            // LinkedHashMap keeps the caller's resource order; every amount is widened to Long and
            // also stored as a Spent level resource for the next levelUp totals. An empty map
            // still produces a payment with no resources.
            val spentResources = LinkedHashMap<String, Long>()
            for ((name, value) in resources) {
                val amount = value.toLong()
                levelResourceService.addLevelResource(
                    LevelResource(
                        type = LevelResourceType.Spent,
                        name = name,
                        amount = amount
                    )
                )
                spentResources[name] = amount
            }
            VirtualCurrencyPayment(
                userLevel,
                sessionId,
                purchaseAmount.toLong(),
                spentResources.toMutableMap(),
                purchaseType,
                purchaseId,
                userService.getInProgressData()
            ).also { eventsService.addEvent(it) }
        }
    }

    /**
     * Needs a session and pending accruals. Builds one CurrencyAccrual event for the active user
     * at the current level and then clears those accruals; it runs before level changes, user
     * switches, session stops and on each accrual timer tick.
     */
    internal fun addCurrencyAccrual() {
        val sessionId = activityService.getSessionId()
        sessionId?.let {
            if (currencyAccrualService.isContainsCurrencyAccrual()) {
                prepareCurrencyAccrualEvent(sessionId, userService.getUserLevel())
            }
        }
    }

    /**
     * The inactive users are copied into a new list before being passed to removeUsers.
     */
    internal fun removeInactiveUsers() {
        removeUsers(ArrayList(userService.getInactiveUsers()))
    }

    /**
     * A cleared people card triggers a normal flush; filled custom params generate a people event
     * with true and flush right away.
     */
    private fun preparePeopleCardCallback() {
        peopleService.setOnClearedCard { sendBufferedEvents()}
        peopleService.setOnFilledCustomParams {
            peopleService.generatePeopleEvent(true)
            reportService.sendBufferedEvents() }
    }

    /**
     * The alive tick calls sendAlive, which queues its own work; the accrual, request and activity
     * ticks are wrapped in QueueManager.runIncoming here. The full-stack action is not wrapped and
     * flushes directly.
     */
    private fun prepareTimersCallback() {
        timerService.setOnAliveTimerTick {
            sendAlive()
        }
        timerService.setOnCurrencyAccrualTimerTick {
            QueueManager.runIncoming { 
                Logger.debug("Currency accrual timer tick" )
                addCurrencyAccrual()
            }
        }
        timerService.setOnRequestTimerTick {
            QueueManager.runIncoming {
                peopleService.generatePeopleEvent(false)
                reportService.sendBufferedEvents()
            }
        }
        timerService.setOnActivityTimerTick {
            QueueManager.runIncoming {
                activityService.updateLastBackgroundTime()
            }
        }
        eventsService.setOnFullStackAction {
            Logger.debug("There are enough events for dispatching")
            reportService.sendBufferedEvents()
        }
    }

    /**
     * Config updates are handled inside QueueManager.runIncoming. needHistoryReset is computed
     * before projectService.applyConfig(cfg) stores the new values, so it sees the state from
     * before this update. Timers are reset last, after the config is applied.
     */
    private fun prepareConfigCallback() {
        analyticsConfigService.setOnSdkConfigUpdate { cfg ->
            QueueManager.runIncoming {
                //устанавливаем обратную связь на слой клиента
                userCounting?.invoke(cfg.userCounting)
                //флаг для проверки необходимости сброса данных подписок
                val needHistoryReset = subscriptionService.isHistoryNeedReset(cfg)
                //сохраняем параметры и обновляем конфиг валидатора
                projectService.applyConfig(cfg)
                projectService.updateValidator()
                //сохраняем режим работы с пользователями в RemoteConfigStorage
                Core.getInstance().getRemoteConfigStorage().setCountingType(cfg.userCounting)
                //если необходимо, удаляем неактивных пользователей
                if (projectService.checkIfNeedRemoveUsersData()) {
                    removeInactiveUsers()
                }
                //если надо, сбрасываем данные подписок
                if (needHistoryReset) {
                    subscriptionService.resetHistoryMark()
                }
                //перезапускаем все таймеры
                timerService.resetTimers()
            }
        }
    }

    /**
     * After each report send, request and alive timers restart while tracking is on and an
     * activity is active, so the next periodic flush or alive counts from the last send.
     */
    private fun prepareReportSendCallback() {
        reportService.setOnReportSendAction {
            QueueManager.runIncoming {
                if (projectService.getTrackingAvailable() && activityService.isActive()) {
                    timerService.resetRequestTimer()
                    timerService.resetAliveTimer()
                }
            }
        }
    }

    /**
     * Alive goes out with sendFlashEvent instead of the buffered queue, and is skipped when its
     * schema key is excluded or there is no session.
     */
    private fun sendAlive() {
        QueueManager.runIncoming {
            //если не исключен на уровне схемы
            if (!Validator.isExcluded("al", null)) {
                activityService.getSessionId()?.let { sessionId ->
                    reportService.sendFlashEvent(Alive(sessionId))
                }
            }
        }
    }

    /**
     * Refuses to run while an activity is active. Saved accruals from earlier runs go first, then
     * device info, session start, referrer, people event and a flush, and only then are validator,
     * config and backend ids refreshed. started is set at the end.
     */
    private fun startSDK() {
        if (started) {
            Logger.error("The SDK is already running!")
        }
        if (activityService.isActive()) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }
        addSavedCurrencyAccrualResources()
        sendDeviceInfo()
        startActivity()
        sendReferrer()
        peopleService.generatePeopleEvent(true)
        reportService.sendBufferedEvents()
        projectService.updateValidator()
        analyticsConfigService.receiveAnalyticsConfig()
        if (userService.isIdentifierRequestsEnable()) {
            // Stored ids with no reset pending are pushed through forceUpdate; otherwise they are
            // requested from the backend.
            if (userService.hasElteNixIds() && !userService.needResetElteNixIds()) {
                forceUpdate()
            } else {
                analyticsConfigService.receiveUserBackendIds()
            }
        }
        started = true
    }

    /**
     * Skipped when its schema key is excluded. Without an AdvertisingId result the event reports
     * limited ad tracking as true and no advertising id. Rooted becomes 1 or 0. The event is
     * queued but not flushed here.
     */
    private fun sendDeviceInfo() {
        if (Validator.isExcluded("di", null)) return
        val deviceConstants = projectService.getDeviceConstants()
        val deviceResolution = projectService.getDeviceResolution()
        val advertisingId = projectService.getAdvertisingId()
        val deviceIdentifiers = projectService.getDeviceIdentifiers()
        var token: String? = null
        var limitAdTrackingEnabled = true

        if (advertisingId is AdvertisingIdResult.AdvertisingId) {
            limitAdTrackingEnabled = advertisingId.isLimitAdTrackingEnabled
            token = advertisingId.token
        }
        val deviceInfo = DeviceInfo(
            osVersion = deviceConstants.deviceVersionKey,
            os = deviceConstants.osKey,
            displayPpi = deviceResolution.screenDPI,
            displayResolution = deviceResolution.screenResolution,
            displayDiagonal = deviceResolution.screenInches,
            manufacturer = deviceConstants.manufacturer,
            model = deviceConstants.model,
            timeZoneOffset = deviceConstants.timezoneOffset,
            rooted = if (deviceConstants.isRooted) 1 else 0,
            isLimitAdTrackingEnabled = limitAdTrackingEnabled,
            userAgent = deviceConstants.userAgent,
            advertisingId = token,
            deviceType = deviceConstants.deviceType,
            uuid = deviceIdentifiers.uuid,
        )
        // androidId and instanceId are added for every device owner except Other.
        if (projectService.getDeviceOwner() != DTDPlatformOwner.Other) {
            deviceInfo.androidId = deviceConstants.androidId
            deviceInfo.instanceId = deviceConstants.odin
        }
        eventsService.addEvent(deviceInfo)
    }

    /**
     * Runs only when its schema key is not excluded, the referrer is unsent and a session exists.
     * The data arrives in a callback that uses the session id captured at request time, and the
     * sent mark is set only inside that callback.
     */
    private fun sendReferrer() {
        if (!Validator.isExcluded("rf", null) && !projectService.isRefererSent()) {
            activityService.getSessionId()?.let { sessionId ->
                projectService.getReferrerData { encryptedSource ->
                    Referral(
                        sessionId = sessionId,
                        encryptedSource = encryptedSource
                    ).also { eventsService.addEvent(it) }
                    reportService.sendBufferedEvents()
                    projectService.setRefererSent(true)
                }
            }
        }
    }

    /**
     * With a user, the event is added for that user and only that user's resources are cleared;
     * otherwise the active user is used. A given time replaces the event's timestamp, as the
     * saved-accrual replay does with each user's last creation time.
     */
    private fun prepareCurrencyAccrualEvent(sessionId: Long, level: Int, time: Long? = null, user: User?=null) {
        val numberOfCurrencies = projectService.getNumberOfCurrencies()
        val earnedResources = currencyAccrualService.getEarnedResources(numberOfCurrencies, user)
        val boughtResources = currencyAccrualService.getBoughtResources(numberOfCurrencies, user)
        val currencyAccrualEvent = CurrencyAccrual(level, boughtResources, earnedResources, sessionId)
        if (time != null) {
            currencyAccrualEvent.timestamp = time
        }
        //если передан пользователь, значит добавляем не текущему а определенному
        if (user != null) {
            eventsService.addEvent(currencyAccrualEvent, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(currencyAccrualEvent)
            currencyAccrualService.removeResourcesForActiveUser()
        }

    }

    private fun addSavedCurrencyAccrualResources() {
        // Users are replayed in ascending sessionId order, with null last through Long.MAX_VALUE;
        // for sessions 12, null and 7 the order is 7, 12, null. Users with no session or no last
        // creation time produce no event.
        userService.getAllUsers().sortedBy { it.sessionId ?: Long.MAX_VALUE }.forEach {
            it.sessionId?.let { sessionId ->
                currencyAccrualService.getLastCreatedTime(it)?.let { time ->
                    prepareCurrencyAccrualEvent(
                        sessionId,
                        it.level,
                        time,
                        it
                    )
                }
            }
        }
    }

    /**
     * In this class it is called only when tracking is switched off, from
     * applyAnalyticsConfiguration and setTrackingAvailability.
     */
    private fun removeEventsAndResources() {
        eventsService.removeAllEvents()
        reportService.removeAllReports()
        levelResourceService.removeAllResources()
        currencyAccrualService.removeAllResources()
    }

    /**
     * An empty list returns at once. Null ids become empty strings in the log and in the config
     * folders removed; every service is told to drop data for the same list.
     */
    private fun removeUsers(users: List<User>) {
        if (users.isEmpty()) return
        //удаляет юзеров в менеджерах
        val ids = users.map { it.userId ?: "" }
        Logger.debug("Remove inactive users [${ids.joinToString(",")}]")
        userService.removeInactiveUsersData(users)
        eventsService.removeInactiveUsers(users)
        currencyAccrualService.removeInactiveUsers(users)
        levelResourceService.removeInactiveUsers(users)
        reportService.removeInactiveUsers(users)
        peopleService.removeInactiveUsers(users)
        
        Core.getInstance().getRemoteConfigStorage().removeInactiveConfigFolders(ids)

    }
}
