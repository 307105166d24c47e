/*
 * Keeps one set of proxies for the whole process and starts the SDK behind them in two phases. On
 * the caller's thread initialize builds an EventController shared by the services and modules
 * factories, plus one lifecycle repository, and hands each proxy its logic. The start of the
 * modules is then queued on QueueManager's incoming queue and runs there in a fixed order. The
 * remote config storage is a field of Core rather than a module, initialized before the factories
 * and read during the queued start.
 */
package com.eltenix.analytics.internal.core;

import android.app.Application;
import android.content.Context;

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener;
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository;
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository;
import com.eltenix.analytics.internal.logger.Logger;
import com.eltenix.analytics.internal.managers.EventController;
import com.eltenix.analytics.internal.managers.IEventController;
import com.eltenix.analytics.internal.modues.abtest.AbTestLogicProxy;
import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic;
import com.eltenix.analytics.internal.modues.abtest.IAbTestProxy;
import com.eltenix.analytics.internal.modues.analytics.AnalyticsProxy;
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic;
import com.eltenix.analytics.internal.modues.analytics.IAnalyticsProxy;
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatProxy;
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatProxy;
import com.eltenix.analytics.internal.modues.messaging.IMessagingProxy;
import com.eltenix.analytics.internal.modues.messaging.MessagingLogicProxy;
import com.eltenix.analytics.internal.modues.observers.AnalyticsObserver;
import com.eltenix.analytics.internal.modues.observers.IAnalyticsObserver;
import com.eltenix.analytics.internal.modues.people.IPeopleLogic;
import com.eltenix.analytics.internal.modues.people.IPeopleLogicProxy;
import com.eltenix.analytics.internal.modues.people.PeopleLogicProxy;
import com.eltenix.analytics.internal.modues.purchases.IPurchasesProxy;
import com.eltenix.analytics.internal.modues.purchases.PurchasesProxy;
import com.eltenix.analytics.internal.queue.QueueManager;
import com.eltenix.analytics.internal.storage.remoteconfig.IRemoteConfigStorage;
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorage;

import kotlin.Unit;

/**
 * The start of the SDK and its composition root. The proxies exist from the first access, so an
 * app may call them at any time; until {@link #initialize} hands them their logic they answer
 * "not initialized". initialize builds the services and modules once, wires the proxies, the
 * observer and the lifecycle, and queues the start of the modules.
 */
public final class Core {

    /**
     * Created when the class loads; the field and getInstance give the same object.
     */
    public static final Core instance = new Core();

    private final IAnalyticsProxy analyticsProxy = new AnalyticsProxy();
    private final IAbTestProxy abTestProxy = new AbTestLogicProxy();
    private final IPeopleLogicProxy peopleProxy = new PeopleLogicProxy();
    private final IAntiCheatProxy antiCheatProxy = new AntiCheatProxy();
    private final IPurchasesProxy purchasesProxy = new PurchasesProxy();
    private final IMessagingProxy messagingProxy = new MessagingLogicProxy();
    private final IAnalyticsObserver analyticsObserver = new AnalyticsObserver();
    private final IRemoteConfigStorage remoteConfigStorage = new RemoteConfigStorage();
    /**
     * Read and set only inside synchronized initialize, so concurrent calls start the SDK once.
     */
    private boolean initialized = false;

    private Core() {
    }

    public static Core getInstance() {
        return instance;
    }

    /**
     * Starts the SDK for the app key. A second call is only logged.
     *
     * @param listener told of remote config changes, may be null
     */
    public synchronized void initialize(String appKey, Context context, DTDAnalyticsConfiguration configuration, DTDRemoteConfigListener listener) {
        // A later call keeps the first key, context, configuration and listener; its own arguments
        // are dropped.
        if (initialized) {
            Logger.error("The SDK is already initialized!", null);
            return;
        }
        initialized = true;
        // Only the application context is kept, and it is cast to Application below for the
        // lifecycle repository.
        Context appContext = context.getApplicationContext();
        // Done on the caller's thread so the storage has its key and context before the queued
        // readConfig runs.
        remoteConfigStorage.initialize(appKey, appContext);

        // One controller is shared by the services factory and the modules factory.
        IEventController eventController = new EventController();
        IServicesFactory servicesFactory = new ServicesFactory(appContext, appKey, eventController);
        IModulesFactory modules = new ModulesFactory(servicesFactory, eventController, listener, appContext);
        // The same lifecycle repository goes to the analytics and A/B test proxies.
        ILifecycleRepository lifecycleRepository = new LifecycleRepository((Application) appContext);

        // These three logics stay in locals because the queued start uses them; the other three go
        // only to their proxies.
        IAnalyticLogic analyticsLogic = modules.getAnalyticsLogic();
        IAbTestLogic abTestLogic = modules.getAbTestLogic();
        IPeopleLogic peopleLogic = modules.getPeopleLogic();

        analyticsProxy.initialize(analyticsLogic, lifecycleRepository);
        abTestProxy.initialize(abTestLogic, lifecycleRepository);
        peopleProxy.initialize(peopleLogic);
        antiCheatProxy.initialize(modules.getAntiCheatLogic());
        purchasesProxy.initialize(modules.getPurchasesLogic());
        messagingProxy.initialize(modules.getMessagingLogic());

        // The start runs on the incoming queue, ahead of every call the proxies queue after it.
        QueueManager.INSTANCE.runIncoming(() -> {
            // Callbacks are prepared first, before the observer takes analyticsLogic as a receiver
            // and before the SDK starts.
            analyticsLogic.prepareCallBacks();
            abTestLogic.prepareCallbacks();
            peopleLogic.prepareCallBacks();
            analyticsObserver.addLogicReceiver(analyticsLogic);
            // The configuration's level and tracking status are applied before tryStartSDK, so the
            // start sees them.
            analyticsLogic.applyAnalyticsConfiguration(configuration);
            analyticsLogic.tryStartSDK();
            // readConfig gets the active user id as it stands after tryStartSDK, and runs before
            // startAbTestLogic.
            remoteConfigStorage.readConfig(analyticsLogic.getActiveUserId());
            abTestLogic.startAbTestLogic(configuration);
            // Runs last, after every step above.
            analyticsObserver.finishInitialization();
            // runIncoming takes a Kotlin function returning Unit, so the Java lambda returns
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    /**
     * The getters return the same final objects whether or not initialize has run.
     */
    public IRemoteConfigStorage getRemoteConfigStorage() {
        return remoteConfigStorage;
    }

    public IAnalyticsProxy getAnalyticsProxy() {
        return analyticsProxy;
    }

    public IAbTestProxy getAbTestProxy() {
        return abTestProxy;
    }

    public IPeopleLogicProxy getPeopleProxy() {
        return peopleProxy;
    }

    public IAntiCheatProxy getAntiCheatProxy() {
        return antiCheatProxy;
    }

    public IPurchasesProxy getPurchasesProxy() {
        return purchasesProxy;
    }

    public IMessagingProxy getMessagingProxy() {
        return messagingProxy;
    }

    public IAnalyticsObserver getAnalyticsObserver() {
        return analyticsObserver;
    }
}
