package com.eltenix.analytics.internal.modues.analytics;

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.eltenix.analytics.internal.modues.observers.ILogicBroadcaster;

/**
 * The analytics module as the start sees it: the public calls, the broadcaster the observer
 * listens to, and the start steps.
 */
public interface IAnalyticLogic extends IAnalytics, ILogicBroadcaster {

    void applyAnalyticsConfiguration(DTDAnalyticsConfiguration configuration);

    void prepareCallBacks();

    void tryStartSDK();
}
