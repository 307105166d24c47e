/*
 * Creates each feature module the first time it is read and caches it, using constructor arguments
 * that the lazy lambdas capture. A module that is never read is never built. PUBLICATION mode lets
 * racing threads each run an initializer. Only the first value stored is kept and returned to
 * everyone, so constructors here must tolerate being called more than once.
 */
package com.eltenix.analytics.internal.core

import android.content.Context

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.analytics.AnalyticsLogic
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatLogic
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatLogic
import com.eltenix.analytics.internal.modues.messaging.IMessaging
import com.eltenix.analytics.internal.modues.messaging.MessagingLogic
import com.eltenix.analytics.internal.modues.people.IPeopleLogic
import com.eltenix.analytics.internal.modues.people.PeopleLogic
import com.eltenix.analytics.internal.modues.purchases.IPurchases
import com.eltenix.analytics.internal.modues.purchases.PurchasesLogic

internal class ModulesFactory(
    servicesFactory: IServicesFactory,
    eventController: IEventController,
    listener: DTDRemoteConfigListener?,
    context: Context,
) : IModulesFactory {
    override val peopleLogic: IPeopleLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PeopleLogic(servicesFactory)
    }

    /**
     * Only the A/B test module receives the nullable listener and the event controller.
     */
    override val abTestLogic: IAbTestLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AbTestLogic(servicesFactory, eventController, listener)
    }

    override val antiCheatLogic: IAntiCheatLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AntiCheatLogic(servicesFactory)
    }

    /**
     * Only the analytics module receives the Android context.
     */
    override val analyticsLogic: IAnalyticLogic by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AnalyticsLogic(servicesFactory, context)
    }

    override val messagingLogic: IMessaging by lazy(LazyThreadSafetyMode.PUBLICATION) {
        MessagingLogic(servicesFactory)
    }

    override val purchasesLogic: IPurchases by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PurchasesLogic(servicesFactory)
    }
}
