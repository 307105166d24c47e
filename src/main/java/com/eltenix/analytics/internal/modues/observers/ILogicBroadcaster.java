/*
 * Holds two replaceable callbacks, one taking a Long for backend identifier updates and one taking
 * a Boolean for user counting, plus a forceUpdate call.
 */
package com.eltenix.analytics.internal.modues.observers;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ILogicBroadcaster {

    Function1<Long, Unit> getOnBackendIdentifiersUpdate();

    void setOnBackendIdentifiersUpdate(Function1<? super Long, Unit> onBackendIdentifiersUpdate);

    Function1<Boolean, Unit> getUserCounting();

    void setUserCounting(Function1<? super Boolean, Unit> userCounting);

    void forceUpdate();
}
