package com.eltenix.analytics.internal.storage.remoteconfig;

import android.content.Context;

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue;

import java.util.List;
import java.util.Map;

public interface IRemoteConfigStorage {

    boolean getCurrentConfigIsUsed();

    void setCurrentConfigIsUsed(boolean currentConfigIsUsed);

    void initialize(String appName, Context context);

    /**
     * Declares InterruptedException, so callers must catch it or rethrow it.
     */
    void awaitIfRead() throws InterruptedException;

    void readConfig(String experiments);

    /**
     * The active config maps each key to a ConfigValue.
     */
    Map<String, ConfigValue> getActiveConfig();

    void deleteActiveConfig();

    boolean isUserCanBeChanged(String userId);

    /**
     * Unlike isUserCanBeChanged, this check also takes a file path.
     */
    boolean isUserCanBeReplaced(String userId, String filePath);

    void writeConfig(String experiments, boolean forced, Map<String, ConfigValue> configValues);

    void updateNewConfig(Map<String, ConfigValue> configValues);

    void activateNewConfig();

    void resetIsReady();

    void removeInactiveConfigFolders(List<String> usedConfigs);

    void renameActiveConfigFolder(String newPath, boolean moveConfig);

    void renameConfig(String userIdString, String experimentsPath);

    void clearLocalConfigs();

    void setCountingType(boolean trackingAvailable);
}
