package com.eltenix.analytics.internal.modues.abtest;

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;

/**
 * Логика A/B тестирования
 *
 */
public interface IAbTestLogic {

    /**
     * getConfig returns the user remote config directly, not through a callback.
     */
    void startAbTestLogic(DTDAnalyticsConfiguration configuration);

    void startActivity();

    void stopActivity();

    UserRemoteConfig getConfig();

    void resetConfig();

    void resetActiveConfigData();

    void prepareCallbacks();
}
