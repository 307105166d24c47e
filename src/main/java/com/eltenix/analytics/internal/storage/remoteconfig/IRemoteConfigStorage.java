/*
 * Declares on-device storage of remote config values per user id, initialized with an app key and
 * an Android Context. Each config maps string keys to ConfigValue. New config values are updated
 * and activated through separate calls, and per-user config folders can be renamed or removed.
 */
package com.eltenix.analytics.internal.storage.remoteconfig;

import android.content.Context;

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue;

import java.util.List;
import java.util.Map;

public interface IRemoteConfigStorage {

    boolean getCurrentConfigIsUsed();

    void setCurrentConfigIsUsed(boolean currentConfigIsUsed);

    void initialize(String appKey, Context context);

    /**
     * Declares InterruptedException, so callers must handle or propagate thread interruption.
     */
    void awaitIfRead() throws InterruptedException;

    void readConfig(String userId);

    Map<String, ConfigValue> getActiveConfig();

    void deleteActiveConfig();

    boolean isUserCanBeChanged(String userId);

    /**
     * Unlike isUserCanBeChanged, this check also takes the user being switched to.
     */
    boolean isUserCanBeReplaced(String fromUserId, String toUserId);

    void writeConfig(String userId, boolean isDefault, Map<String, ConfigValue> config);

    void updateNewConfig(Map<String, ConfigValue> configValues);

    void activateNewConfig();

    void resetIsReady();

    void removeInactiveConfigFolders(List<String> usersIds);

    void renameActiveConfigFolder(String userId, boolean isDefaultUser);

    void renameConfig(String fromUserId, String toUserId);

    void clearLocalConfigs();

    void setCountingType(boolean isUserCounting);
}
