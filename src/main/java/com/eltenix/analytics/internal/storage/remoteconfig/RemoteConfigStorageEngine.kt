package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

/**
 * Storage that keeps nothing but the currentConfigIsUsed flag. Writes, renames and deletes do
 * nothing, getActiveConfig is always empty, and both user checks always return false.
 */
internal class RemoteConfigStorageEngine : IRemoteConfigStorage {
    override fun initialize(appKey: String, context: Context) {}
    /**
     * Completes at once through onComplete, which nothing sets, so nothing runs.
     */
    override fun readConfig(currentUserId: String?) {
        onComplete?.invoke()
    }

    override fun isUserCanBeChanged(userId: String) = false
    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {}
    override fun activateNewConfig() {}
    override fun resetIsReady() {}
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String) = false
    private var currentConfigIsUsed: Boolean = false
    override fun getCurrentConfigIsUsed() = currentConfigIsUsed
    override fun setCurrentConfigIsUsed(currentConfigIsUsed: Boolean) { this.currentConfigIsUsed = currentConfigIsUsed }
    override fun setCountingType(isUserCounting: Boolean) {}
    override fun awaitIfRead() {}
    override fun getActiveConfig(): Map<String, ConfigValue> {
        return emptyMap()
    }

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {}
    override fun removeInactiveConfigFolders(usersIds: MutableList<String>) {}
    override fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>) {}
    override fun renameConfig(fromUserId: String, toUserId: String) {}
    override fun deleteActiveConfig() {}
    override fun clearLocalConfigs() {}

    private var onComplete: (() -> Unit)? = null
}
