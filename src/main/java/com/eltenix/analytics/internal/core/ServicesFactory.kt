/*
 * Wires the SDK's storage, network and platform layers into the service objects and keeps those
 * objects for the getters. All the work happens in property initializers, which Kotlin runs from
 * top to bottom. So each service is declared below everything it takes: the database before any
 * repository, the state manager before every service that holds it, and the events and activity
 * services before the people service. Objects that several services must see the same way are
 * created once here and passed to each of them: the shared table repositories, the backend
 * repository, the A/B-test manager and the initial A/B-test data.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.datacompression.ZstdCompressor
import com.eltenix.analytics.internal.helpfultools.ABTestDefaultParamsCache
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AnalyticsConfigService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.services.abtests.AbTestConfigService
import com.eltenix.analytics.internal.services.abtests.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.RemoteConfigService
import com.eltenix.analytics.internal.services.abtests.SuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.TaskService
import com.eltenix.analytics.internal.services.abtests.UserConfigService
import com.eltenix.analytics.internal.services.anticheat.AntiCheatService
import com.eltenix.analytics.internal.services.purchases.PurchasesService
import com.eltenix.analytics.internal.services.purchases.SubscriptionService
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.SQLiteDatabaseStorage

/**
 * Builds every service once, on the calling thread, over one SQLite database (one Repository per
 * table), one BackendRepository and the platform repositories of RepositoryDI. The state manager
 * is built first: it creates the project of the app key and its default user.
 */
internal class ServicesFactory(
    context: Context,
    appKey: String,
    eventController: IEventController
) : IServicesFactory {
    /**
     * One SQLite storage backs every table of the SDK. It is declared first because repository()
     * reads it while the later initializers run.
     */
    private val database = SQLiteDatabaseStorage(context)
    /**
     * Each call makes a new Repository for the named table, so two services share one only when
     * they are handed the same field.
     */
    private fun repository(table: String) = Repository(table, database)

    /**
     * Tables used by more than one service are held in fields, so those services share one
     * Repository object. Tables used by only one service are created inline where they are passed.
     */
    private val projects = repository("projects")
    private val users = repository("users")
    private val deviceIdentifiers = repository("deviceIdentifiers")
    private val events = repository("events")
    private val abTestExperiments = repository("abTestExperiments")
    private val abTestExperimentsState = repository("abTestExperimentsState")
    private val remoteConfigParameters = repository("remoteConfigParameters")

    /**
     * Supplies the platform repositories passed below; the application and device ones go to the
     * state manager and to several services.
     */
    private val platform = RepositoryDI(context)
    /**
     * A single backend repository, built from Network, a ContentBuilder over a ZstdCompressor and
     * a JsonParser, is shared by the analytics-config, report, A/B-test config and anti-cheat
     * services.
     */
    private val backendRepository = BackendRepository(Network(), ContentBuilder(ZstdCompressor()), JsonParser())

    /**
     * Declared before the services because every one of them except the task service takes it as
     * an argument. The elteNixUuid table is handed only to it.
     */
    private val stateManager = StateManager(
        appKey, projects, users, deviceIdentifiers, repository("elteNixUuid"),
        platform.applicationRepository, platform.deviceRepository
    )
    /**
     * A single A/B-test manager is shared by the remote-config, user-config, A/B-test config,
     * involved-experiments and suitable-experiments services.
     */
    private val abTestManager = AbTestManager()
    /**
     * One initial-data object, made from SdkConstraints.abConfigWaiting and abGroupWaiting, is
     * shared by the A/B-test config, involved-experiments and task services.
     */
    private val initialData = ABTestInitialData(SdkConstraints.abConfigWaiting, SdkConstraints.abGroupWaiting)

    private val projectService = ProjectService(
        stateManager, projects, platform.applicationRepository, platform.deviceRepository,
        platform.googleApiRepository, platform.huaweiApiRepository, platform.playServiceRepository
    )
    private val userService = UserService(stateManager, projects, users, deviceIdentifiers, repository("tutorialMarkEntry"))
    private val activityService = ActivityService(stateManager, users)
    private val analyticsConfigService = AnalyticsConfigService(
        stateManager, backendRepository, users, deviceIdentifiers,
        platform.applicationRepository, platform.deviceRepository
    )
    private val currencyAccrualService = CurrencyAccrualService(stateManager, repository("currencyAccrualResources"))
    private val eventsService = EventsService(stateManager, events, eventController)
    private val reportService = ReportService(
        stateManager, events, repository("reports"), users, backendRepository,
        platform.applicationRepository, platform.deviceRepository, eventController
    )
    private val levelResourceService = LevelResourceService(stateManager, repository("levelResource"))
    private val timerService = TimerService(stateManager)
    /**
     * Needs the events and activity services built above, so it must stay below them.
     */
    private val peopleService = PeopleService(stateManager, repository("peopleCards"), eventsService, activityService)
    private val subscriptionService = SubscriptionService(stateManager, repository("subscriptions"))
    private val purchasesService =
        PurchasesService(stateManager, repository("paymentMarks"), repository("autoPurchasesMarks"))
    private val antiCheatService = AntiCheatService(stateManager, backendRepository)

    private val remoteConfigService = RemoteConfigService(
        stateManager, abTestManager, repository("abTestProject"), abTestExperiments,
        abTestExperimentsState, remoteConfigParameters, repository("sdkTools")
    )
    /**
     * Gets its own ABTestDefaultParamsCache; no other service here holds that cache.
     */
    private val userConfigService = UserConfigService(
        stateManager, abTestManager, remoteConfigParameters, abTestExperiments, ABTestDefaultParamsCache()
    )
    /**
     * Built after the project, user-config and analytics-config services because it takes all
     * three.
     */
    private val abTestConfigService = AbTestConfigService(
        backendRepository, stateManager, projectService, userConfigService, abTestManager, initialData,
        analyticsConfigService
    )
    private val involvedExperimentsService =
        InvolvedExperimentsService(stateManager, abTestManager, abTestExperiments, abTestExperimentsState, initialData)
    private val suitableExperimentsService =
        SuitableExperimentsService(stateManager, abTestManager, abTestExperiments, abTestExperimentsState)
    private val taskService = TaskService(initialData)

    /**
     * The getters return the fields built in the constructor and create nothing.
     */
    override fun getProjectService() = projectService
    override fun getUserService() = userService
    override fun getActivityService() = activityService
    override fun getAnalyticsConfigService() = analyticsConfigService
    override fun getCurrencyAccrualService() = currencyAccrualService
    override fun getEventsService() = eventsService
    override fun getReportService() = reportService
    override fun getLevelResourceService() = levelResourceService
    override fun getTimerService() = timerService
    override fun getPeopleService() = peopleService
    override fun getSubscriptionService() = subscriptionService
    override fun getPurchasesService() = purchasesService
    override fun getAntiCheatService() = antiCheatService
    override fun getAbTestConfigService() = abTestConfigService
    override fun getRemoteConfigService() = remoteConfigService
    override fun getInvolvedExperimentsService() = involvedExperimentsService
    override fun getSuitableExperimentsService() = suitableExperimentsService
    override fun getUserConfigService() = userConfigService
    override fun getTaskService() = taskService
}
