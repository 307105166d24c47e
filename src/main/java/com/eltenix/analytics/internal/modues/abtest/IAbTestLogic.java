package com.eltenix.analytics.internal.modues.abtest;

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;

/**
 * Логика A/B тестирования
 *
 */
public interface IAbTestLogic {

    void startAbTestLogic(DTDAnalyticsConfiguration configuration);

    void startActivity();

    void stopActivity();

    /**
     * Returns the user remote config directly, not through a callback.
     */
    UserRemoteConfig getConfig();

    void resetConfig();

    void resetActiveConfigData();

    void prepareCallbacks();
}
