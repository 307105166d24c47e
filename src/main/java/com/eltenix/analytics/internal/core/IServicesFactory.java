/*
 * Declares one getter per service of the SDK, nineteen in all, so modules get their services from
 * a single object. ServicesFactory is the implementation in this document. It builds each service
 * in its constructor and returns that object from the matching getter. As a result, services
 * reached through different getters already share the database, the backend and the state manager
 * underneath them.
 */
package com.eltenix.analytics.internal.core;

import com.eltenix.analytics.internal.services.IActivityService;
import com.eltenix.analytics.internal.services.IAnalyticsConfigService;
import com.eltenix.analytics.internal.services.ICurrencyAccrualService;
import com.eltenix.analytics.internal.services.IEventsService;
import com.eltenix.analytics.internal.services.ILevelResourceService;
import com.eltenix.analytics.internal.services.IPeopleService;
import com.eltenix.analytics.internal.services.IProjectService;
import com.eltenix.analytics.internal.services.IReportService;
import com.eltenix.analytics.internal.services.ITimerService;
import com.eltenix.analytics.internal.services.IUserService;
import com.eltenix.analytics.internal.services.abtests.IAbTestConfigService;
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService;
import com.eltenix.analytics.internal.services.abtests.IRemoteConfigService;
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService;
import com.eltenix.analytics.internal.services.abtests.ITaskService;
import com.eltenix.analytics.internal.services.abtests.IUserConfigService;
import com.eltenix.analytics.internal.services.anticheat.IAntiCheatService;
import com.eltenix.analytics.internal.services.purchases.IPurchasesService;
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService;

/**
 * The services of the SDK, each created once over one database; every getter returns the same
 * instance.
 */
public interface IServicesFactory {

    IProjectService getProjectService();

    IUserService getUserService();

    IActivityService getActivityService();

    IAnalyticsConfigService getAnalyticsConfigService();

    ICurrencyAccrualService getCurrencyAccrualService();

    IEventsService getEventsService();

    IReportService getReportService();

    ILevelResourceService getLevelResourceService();

    ITimerService getTimerService();

    /**
     * In ServicesFactory the people service is built over the events and activity services that
     * this same factory also hands out.
     */
    IPeopleService getPeopleService();

    ISubscriptionService getSubscriptionService();

    IPurchasesService getPurchasesService();

    IAntiCheatService getAntiCheatService();

    /**
     * In ServicesFactory this service works over the project, user-config and analytics-config
     * services of the same factory.
     */
    IAbTestConfigService getAbTestConfigService();

    IRemoteConfigService getRemoteConfigService();

    IInvolvedExperimentsService getInvolvedExperimentsService();

    ISuitableExperimentsService getSuitableExperimentsService();

    IUserConfigService getUserConfigService();

    /**
     * In ServicesFactory the task service shares one A/B-test initial-data object with the
     * A/B-test config and involved-experiments services.
     */
    ITaskService getTaskService();
}
