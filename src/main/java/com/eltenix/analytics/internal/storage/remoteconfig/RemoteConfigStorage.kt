package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class RemoteConfigStorage : IRemoteConfigStorage {

    companion object {
        const val A_ = "DTD_Active_"
        const val ELTENIX_REMOTES = "eltenix_remotes"
        const val D_ = "DTD_Default_"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"
        const val NEW_CONFIG_NAME = "NewConfig"
        const val DEVICE_COUNTING = "DeviceCounting"
    }

    private var prevUserId: String? = null
    private var appKey: String? = null
    private val lock = Object()
    private var isRead: Boolean = false
    var fileDirectory: File? = null
    var activeUserFolder: File? = null
    private var localNewConfig: Map<String, ConfigValue>? = null
    private var localActiveConfig: Map<String, ConfigValue>? = null
    private var currentConfigIsUsed: Boolean = false
    private var onComplete: (() -> Unit)? = null

    private fun createRemoteConfigFolder(context: Context, appKey: String?): File? {
        try {
            val eltenixFolder = File(context.filesDir, ELTENIX_REMOTES)
            if (!eltenixFolder.exists()) { eltenixFolder.mkdirs() }

            val remotesFolder = File(eltenixFolder, appKey!!)
            if (!remotesFolder.exists()) { remotesFolder.mkdirs() }

            return remotesFolder
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return null
    }

    private fun deleteFolderPrefix(folder: File?, prefix: String): File? {
        folder ?: return null
        val oldName = folder.name
        val newName = oldName.removePrefix(prefix)
        // The new folder goes into fileDirectory, not the old folder's parent; the renameTo result
        // is not used.
        val newFolder = File(fileDirectory, newName)
        folder.renameTo(newFolder)
        return newFolder
    }

    // Each key maps to an object whose single key is the value and whose value is the source id
    private fun JSONObject.fromJson(): Map<String, ConfigValue> {
        val result = LinkedHashMap<String, ConfigValue>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val valueJson = JSONObject(getJSONObject(key).toString())
            val valueKeys = valueJson.keys()
            var value = ""
            var sourceId = 0
            if (valueKeys.hasNext()) {
                value = valueKeys.next()
                sourceId = valueJson.getInt(value)
            }
            val source = DTDRemoteConfigSource.values().firstOrNull { it.value == sourceId }
            if (source != null) {
                result[key] = ConfigValue(value, source)
            }
        }
        return result
    }

    private fun renameFolderWithPrefix(folder: File?, prefix: String, newName: String): File? {
        folder ?: return null
        val newFolder = File(fileDirectory, "$prefix$newName")
        folder.renameTo(newFolder)
        return newFolder
    }

    /**
     * The callback is stored so that a later readConfig also fires it; the queued check covers a
     * read that completed before it was stored.
     */
    private fun setOnCompleteCallback(onComplete: () -> Unit) {
        this.onComplete = onComplete
        QueueManager.remoteConfigStorageQueue {
            if (isRead) this.onComplete?.invoke()
        }
    }

    private fun Map<String, ConfigValue>.toJson(): JSONObject {
        // Every key is overwritten below with a nested object, e.g. "color" -> {"red":1}, matching
        // the layout fromJson reads.
        val json = JSONObject(this)
        for ((key, configValue) in this) {
            val valueJson = JSONObject()
            valueJson.put(configValue.value.toString(), configValue.source.value)
            json.put(key, valueJson)
        }
        return json
    }

    /**
     * Blocks the caller for at most 5 seconds and then returns whether or not the read has
     * finished.
     */
    override fun awaitIfRead() {
        if (isRead) return
        val latch = CountDownLatch(1)
        setOnCompleteCallback{ latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
    }

    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        QueueManager.remoteConfigStorageQueue {
            try {
                // Only D_ is stripped, so folders still carrying A_ never match and the active
                // folder is kept.
                fileDirectory?.listFiles()?.forEach { folder ->
                    val folderRemovedPrefix = folder.name.removePrefix(D_)
                    usersIds.forEach {
                        if (folderRemovedPrefix == it) { folder.deleteRecursively() }
                    }
                }
            } catch (t: Throwable) { t.printStackTrace() }
        }
    }

    override fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>) {
        // Set at once, so an activateNewConfig called before the queued write takes this config.
        localNewConfig = config
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let { dir ->
                try {
                    // renaming active user's folder
                    dir.listFiles()?.find { it.name.startsWith(A_) }?.apply {
                        // For an active default folder this keeps D_, e.g.
                        // "DTD_Active_DTD_Default_x" becomes "DTD_Default_x".
                        val oldUserId = name.removePrefix(A_)
                        if (oldUserId != if (isDefault) "$D_$userId" else userId) {
                            try {
                                renameTo(File(dir, oldUserId))
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
                    // creating new directory for user
                    val userName = A_ + if (isDefault) "$D_$userId" else userId
                    val newConfigFolder = File(dir, userName)
                    if (!newConfigFolder.exists()) { newConfigFolder.mkdirs() }
                    activeUserFolder = newConfigFolder
                    // writing config to new config file
                    val newConfigFile = File(newConfigFolder, NEW_CONFIG_NAME)
                    val toJson = config.toJson().toString()
                    newConfigFile.writeText(toJson)
                } catch (t: Throwable) { t.printStackTrace() }
            }
        }
    }

    override fun activateNewConfig() {
        // The in-memory swap is immediate; the file rename happens later on the queue.
        localNewConfig?.let { localActiveConfig = it }
        QueueManager.remoteConfigStorageQueue {
            try {
                activeUserFolder?.let {
                    val newConfigFile = File(it, NEW_CONFIG_NAME)
                    val activeConfigFile = File(it, ACTIVE_CONFIG_NAME)

                    if (newConfigFile.exists()) {
                        // File.renameTo does not reliably replace an existing file, so the old
                        // active file is removed first.
                        if (activeConfigFile.exists()) activeConfigFile.delete()
                        newConfigFile.renameTo(File(it, ACTIVE_CONFIG_NAME))
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
        localNewConfig = newConfig
    }

    override fun clearLocalConfigs() {
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    override fun readConfig(userId: String?) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let { fileDir ->
                try {
                    // If the directory cannot be listed, the block returns early: isRead stays
                    // false and onComplete is not invoked.
                    fileDir.listFiles()?.let { rawFiles ->
                        val files = mutableMapOf<String, File>()
                        /**
                         * Config folders keyed by their prefix.
                         * If the DeviceCounting file exists, the config folder
                         * will be renamed with the prefix according to the given user ID.
                         */
                        var isDeviceCounting = false
                        rawFiles.forEach {
                            if (it.name.startsWith(DEVICE_COUNTING)) {
                                isDeviceCounting = true
                            } else {
                                when {
                                    // The combined prefix must be tested before A_, since
                                    // "DTD_Active_DTD_Default_x" also starts with A_. Each prefix
                                    // keeps one folder; a later listed match replaces an earlier
                                    // one.
                                    it.name.startsWith("$A_$D_") -> files["$A_$D_"] = it
                                    it.name.startsWith(A_) -> files[A_] = it
                                    it.name.startsWith(D_) -> files[D_] = it
                                    else -> files[it.name] = it
                                }
                            }
                        }

                        var activeUserDir: File?

                        if (userId == null) {
                            // A null userId loads whatever folder is active, preferring the active
                            // default one, and renames nothing.
                            activeUserDir = (files["$A_$D_"]
                                ?: files[A_])
                        } else if (userId.isNotEmpty()) {
                            if (isDeviceCounting) {
                                // Under device counting the first listed folder, whatever its
                                // prefix, becomes "DTD_Active_" + userId.
                                activeUserDir = renameFolderWithPrefix(
                                    files.values.firstOrNull(),
                                    A_,
                                    userId
                                )
                            } else {
                                activeUserDir = files["$A_$D_"]
                                    ?: files[A_]
                                val folderName = activeUserDir?.name?.removePrefix(A_)
                                // An active default folder yields "DTD_Default_x" here, which
                                // never equals a plain userId, so it is always rebound.
                                if (folderName != userId) {
                                    val defaultUserFolder = files["$A_$D_"]
                                    val activeUserFolder = files[A_]
                                    val bindingUserFolder = files[userId]
                                    /* If a folder for userId exists, it becomes the active one,
                                     * otherwise the default user folder is renamed for userId
                                     */
                                    activeUserDir =
                                        if (bindingUserFolder == null) renameFolderWithPrefix(
                                            defaultUserFolder,
                                            A_,
                                            userId
                                        )
                                        else renameFolderWithPrefix(
                                            bindingUserFolder,
                                            A_,
                                            userId
                                        )

                                    // Remove the active prefix from the other folders
                                    deleteFolderPrefix(defaultUserFolder, A_)
                                    // Strips A_ from the previously active folders, so an active
                                    // default folder goes back to "DTD_Default_x".
                                    deleteFolderPrefix(activeUserFolder, A_)
                                }
                            }
                        } else {
                            activeUserDir = files["$A_$D_"]
                            if (activeUserDir == null) {
                                if (isDeviceCounting) {

                                    val countingFolder = files.values.firstOrNull()
                                    val oldName = countingFolder?.name?.removePrefix(A_)
                                    // Re-marks the first listed folder as the active default one,
                                    // e.g. "DTD_Active_u1" becomes "DTD_Active_DTD_Default_u1".
                                    activeUserDir = File(fileDir, "$A_$D_$oldName")
                                    countingFolder?.renameTo(activeUserDir)
                                } else {

                                    val defaultUserFolder = files[D_]
                                    // The default folder's name already carries D_, so
                                    // "DTD_Default_x" becomes "DTD_Active_DTD_Default_x".
                                    activeUserDir = renameFolderWithPrefix(
                                        defaultUserFolder,
                                        A_,
                                        defaultUserFolder?.name ?: ""
                                    )

                                    // Remove the active prefix from the other folder
                                    val activeUserFolder = files[A_]
                                    deleteFolderPrefix(activeUserFolder, A_)
                                }
                            }
                        }

                        val localNewConfigFile = File(activeUserDir, NEW_CONFIG_NAME)
                        val localActiveConfigFile = File(activeUserDir, ACTIVE_CONFIG_NAME)

                        localNewConfig = when (localNewConfigFile.exists()) {
                            true -> JSONObject(localNewConfigFile.readText()).fromJson()
                            false -> null
                        }
                        localActiveConfig = when (localActiveConfigFile.exists()) {
                            true -> JSONObject(localActiveConfigFile.readText()).fromJson()
                            false -> null
                        }
                        activeUserFolder = activeUserDir
                        isRead = true
                    } ?: return@remoteConfigStorageQueue
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                // Runs after a failed read too, so a waiter is released even though isRead stays
                // false.
                onComplete?.invoke()
            }
        }
    }

    override fun getCurrentConfigIsUsed(): Boolean = currentConfigIsUsed

    override fun setCurrentConfigIsUsed(currentConfigIsUsed: Boolean) {
        this.currentConfigIsUsed = currentConfigIsUsed
    }

    override fun getActiveConfig(): Map<String, ConfigValue>? {
        return localActiveConfig
    }

    override fun renameConfig(fromUserId: String, toUserId: String) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let {
                try {
                    val userFolder = File(it, fromUserId)
                    if (userFolder.exists()) {
                        userFolder.renameTo(File(it, toUserId))
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    override fun resetIsReady() {
        // Makes the next awaitIfRead wait for a fresh readConfig.
        isRead = false
    }

    override fun deleteActiveConfig() {
        QueueManager.remoteConfigStorageQueue {
            activeUserFolder?.let {
                try {
                    val newConfigFile = File(it, NEW_CONFIG_NAME)
                    val activeConfigFile = File(it, ACTIVE_CONFIG_NAME)

                    if (newConfigFile.exists()) {
                        // Leaves empty maps rather than null, so getActiveConfig returns an empty
                        // map after a stored config is deleted; this runs on the queue, after any
                        // write queued before it.
                        localNewConfig = mutableMapOf()
                        newConfigFile.delete()
                    }
                    if (activeConfigFile.exists()) {
                        localActiveConfig = mutableMapOf()
                        activeConfigFile.delete()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    override fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        QueueManager.remoteConfigStorageQueue {
            // Created on the queue, so only work queued after initialize sees a non-null
            // fileDirectory.
            this.fileDirectory = createRemoteConfigFolder(context, appKey)
        }
    }

    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        val dir = fileDirectory ?: return false
        // The DeviceCounting marker file in the app folder means device counting; readConfig skips
        // it when sorting folders.
        val isDeviceCounting = File(dir, DEVICE_COUNTING).exists()

        if (isDeviceCounting) return false

        if (fromUserId != toUserId) {

            val filesList = dir.listFiles() ?: return false

            // Find existing fromUserIdDir
            val fromUserIdDir = filesList.find {
                var folderRemovedPrefix = it.name
                // Both prefixes are stripped so a user's folder matches whether it is active,
                // default or both.
                if (folderRemovedPrefix.startsWith(A_)) folderRemovedPrefix = folderRemovedPrefix.removePrefix(A_)
                if (folderRemovedPrefix.startsWith(D_)) folderRemovedPrefix = folderRemovedPrefix.removePrefix(D_)
                folderRemovedPrefix == fromUserId
            }

            if (fromUserIdDir != null) {
                val activePrefixedFolder =
                    filesList.find { it.name.contains(A_) } ?: return false
                val activeFolderName = activePrefixedFolder.name.removePrefix(A_)
                // True if the active folder already belongs to toUserId
                prevUserId = if (toUserId.isEmpty()) null else toUserId
                // True only when a folder for fromUserId exists and the active folder is already
                // named toUserId.
                return activeFolderName == toUserId
            }
        }

        return false
    }


    override fun isUserCanBeChanged(userId: String): Boolean {
        val dir = fileDirectory ?: return false
        val isDeviceCounting = File(dir, DEVICE_COUNTING).exists()

        if (isDeviceCounting) return false

        val filesList = dir.listFiles() ?: return false
        val thereIsActiveDefaultUserFolder =
            filesList.find { it.name.contains("$A_$D_") } != null
        var activeUserName =
            filesList.find { it.name.contains(A_) }?.name?.removePrefix(A_)

        // True when an active default folder exists, no previous user is recorded and no folder
        // exists for userId; the method then returns false.
        val result = thereIsActiveDefaultUserFolder && prevUserId == null && filesList.none {
            var folderRemovedPrefix = it.name
            if (folderRemovedPrefix.startsWith(A_)) folderRemovedPrefix =
                folderRemovedPrefix.removePrefix(A_)
            if (folderRemovedPrefix.startsWith(D_)) folderRemovedPrefix =
                folderRemovedPrefix.removePrefix(D_)
            folderRemovedPrefix == userId
        }

        // Updated on every call, so the next check sees this id as the previous user.
        prevUserId = if (userId.isEmpty()) null else userId

        // Also false when userId already names the active folder.
        return !result && userId != activeUserName
    }

    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let {
                try {
                    val deviceCountingFile = File(it, DEVICE_COUNTING)
                    when (isUserCounting) {
                        // Absence of the marker file means user counting.
                        true -> if (deviceCountingFile.exists()) deviceCountingFile.delete()
                        false -> if (!deviceCountingFile.exists()) deviceCountingFile.createNewFile()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            // A null userId leaves the folders untouched.
            userId?.let {
                fileDirectory?.let { dir ->
                    try {
                        // renaming active user's folder
                        dir.listFiles()?.find { it.name.startsWith(A_) }?.apply {
                            when (isDefaultUser) {
                                true -> {
                                    val renamed = File(
                                        dir,
                                        "$A_$D_${userId}"
                                    )
                                    this.renameTo(renamed)
                                    activeUserFolder = renamed
                                }
                                false -> {
                                    val renamed = File(dir, "$A_${userId}")
                                    this.renameTo(renamed)
                                    activeUserFolder = renamed
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }
}
