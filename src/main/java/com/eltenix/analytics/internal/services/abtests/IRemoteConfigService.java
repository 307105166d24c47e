/*
 * Declares remote configuration and A/B experiment state operations. Applying fetched RemoteConfig
 * data yields a RemoteConfigDiff, and experiments can be applied, marked refused by Long id, or
 * deleted once expired. Version getters report Long values. The service also tracks updated keys
 * and a reset-config flag, and enriches SummaryBackendData into UserData.
 */
package com.eltenix.analytics.internal.services.abtests;

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource;
import com.eltenix.analytics.internal.backend.repository.RemoteConfig;
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff;
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData;
import com.eltenix.analytics.internal.backend.repository.UserData;
import com.eltenix.analytics.internal.backend.repository.UserProperties;
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment;

import java.util.List;
import java.util.Map;

public interface IRemoteConfigService {

    void resetParametersVersion();

    void clearVersion();

    void clearUpdatedKeys();

    void deleteActiveConfig();

    List<String> getActualRemoteDefaultKeys();

    void saveUpdatedKeys(Map<String, ? extends DTDRemoteConfigSource> parameters);

    /**
     * applyNewRemoteParameters and updateCurrentRemoteParameters both take a RemoteConfig and
     * return a RemoteConfigDiff, while applyAbTestConfig takes the same type and returns nothing.
     */
    RemoteConfigDiff applyNewRemoteParameters(RemoteConfig config);

    void deleteRemoteDataForUsers(List<Long> userIds);

    void applyExperiments(List<AbTestsExperiment> experiments);

    Long getLastSavedRemoteVersion();

    Long getAbTestsProjectVersion();

    Long getRemoteParametersProjectVersion();

    void createExperimentState();

    List<String> getActiveExperimentParameterKeys();

    void applyAbTestConfig(RemoteConfig config);

    void deleteExpiredExperiments();

    void markAsRefused(List<Long> experiments);

    boolean needMigrateABTest();

    UserData enrichUserData(SummaryBackendData backendData);

    UserProperties getUserProperties();

    boolean activeExperimentIsExpired();

    /**
     * The reset-config state is a plain boolean exposed as a getter and setter pair.
     */
    boolean getResetConfigState();

    void setResetConfigState(boolean configState);

    boolean hasNotAppliedRemoteParameters();

    RemoteConfigDiff updateCurrentRemoteParameters(RemoteConfig config);
}
