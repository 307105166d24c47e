/*
 * Mirrors most IAbTestLogic calls, leaving out startAbTestLogic and prepareCallbacks; initialize
 * supplies the logic object and a lifecycle repository.
 */
package com.eltenix.analytics.internal.modues.abtest;

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository;

public interface IAbTestProxy {

    void initialize(IAbTestLogic abTestLogic, ILifecycleRepository lifecycleRepository);

    void startActivity();

    void stopActivity();

    UserRemoteConfig getConfig();

    void resetConfig();

    void resetActiveConfigData();
}
