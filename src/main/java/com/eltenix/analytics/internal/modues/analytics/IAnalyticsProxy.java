/*
 * Extends the analytics interface with initialize, which receives the wrapped IAnalytics and a
 * lifecycle repository, and with setters and callback-based getters for the custom and proxy URLs.
 */
package com.eltenix.analytics.internal.modues.analytics;

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IAnalyticsProxy extends IAnalytics {

    void initialize(IAnalytics analytics, ILifecycleRepository lifecycleRepository);

    void setCustomUrl(String url);

    void setProxyUrl(String url);

    void getProxyUrl(Function1<? super String, Unit> callback);

    void getCustomUrl(Function1<? super String, Unit> callback);
}
