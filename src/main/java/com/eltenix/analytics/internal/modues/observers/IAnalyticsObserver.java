/*
 * Declares registration points for an initialization callback, identifier listeners, logic
 * broadcasters and user-counting listeners, plus a finishInitialization call.
 */
package com.eltenix.analytics.internal.modues.observers;

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface IAnalyticsObserver {

    void setInitializationCallBack(Function0<Unit> callBack);

    void addIdentifiersListener(DTDIdentifiersListener listener);

    void finishInitialization();

    void addLogicReceiver(ILogicBroadcaster receiver);

    void addUserCountingListener(IUserCountingListener listener);
}
