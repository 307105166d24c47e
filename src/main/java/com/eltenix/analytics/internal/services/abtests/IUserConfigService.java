package com.eltenix.analytics.internal.services.abtests;

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource;
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue;
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker;

import java.util.Map;

/**
 * The remote config the active user sees: each key with its value and source.
 */
public interface IUserConfigService {

    Map<String, ConfigValue> getUserConfig();

    /**
     * The level the audience is built with; while none is set, the active user's stored level.
     */
    Integer getCurrentUserLevel();

    void setCurrentUserLevel(Integer level);

    /**
     * The keys changed since the config was last written, with their new sources.
     */
    Map<String, DTDRemoteConfigSource> getChangedConfigParams();

    /**
     * Rebuilds the user config: the experiment's values (the given marker, or the active one
     * when null) over the stored remote values over the defaults.
     */
    void toRemoteConfigParameters(ExperimentMarker marker);

    /**
     * The user config falls back to the defaults alone.
     */
    void resetParametersToDefaults();

    /**
     * The user config falls back to the stored remote values and defaults, with no experiment.
     */
    void resetParametersToLocal();
}
