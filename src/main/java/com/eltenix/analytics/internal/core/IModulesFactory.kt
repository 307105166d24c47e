/*
 * Exposes the six module objects of the SDK (people, A/B tests, anti-cheat, analytics, messaging
 * and purchases) as read-only properties, so code that needs a module asks this one factory
 * instead of building the module itself.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatLogic
import com.eltenix.analytics.internal.modues.messaging.IMessaging
import com.eltenix.analytics.internal.modues.people.IPeopleLogic
import com.eltenix.analytics.internal.modues.purchases.IPurchases

/**
 * The modules of the SDK, each built once over the services.
 */
internal interface IModulesFactory {
    val peopleLogic: IPeopleLogic
    val abTestLogic: IAbTestLogic
    val antiCheatLogic: IAntiCheatLogic
    val analyticsLogic: IAnalyticLogic
    val messagingLogic: IMessaging
    val purchasesLogic: IPurchases
}
