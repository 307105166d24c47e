/*
 * Keeps remote config maps per user in folders under the app's files directory, marking the folder
 * in use with ACTIVE_PREFIX and default-user folders with DEFAULT_PREFIX. A copy of the new and
 * active config is also held in memory. Every file change runs as a task on
 * QueueManager.remoteConfigStorageQueue, so changes apply in the order they were queued; the two
 * isUser... checks read the directory without the queue. initialize must be queued first so
 * fileDirectory exists. readConfig then picks or renames the active folder, loads NewConfig and
 * ActiveConfig, sets isRead and calls onComplete. A DeviceCounting marker file changes how folders
 * are chosen.
 */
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
        /**
         * Folder names are built from these prefixes, e.g. "DTD_Active_7" for an active user or
         * "DTD_Active_DTD_Default_7" for an active default user.
         */
        const val ACTIVE_PREFIX = "DTD_Active_"
        const val ELTENIX_REMOTES = "eltenix_remotes"
        const val DEFAULT_PREFIX = "DTD_Default_"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"
        const val NEW_CONFIG_NAME = "NewConfig"
        /**
         * Name of a marker file in fileDirectory; setCountingType creates it for device counting
         * and deletes it for user counting, and readConfig and the isUser... checks test for it.
         */
        const val DEVICE_COUNTING = "DeviceCounting"
    }

    /**
     * Last user id seen by isUserCanBeReplaced or isUserCanBeChanged, with null for an empty id;
     * isUserCanBeChanged reads it to decide staysOnDefaultFolder.
     */
    private var prevUserId: String? = null
    private var appKey: String? = null
    /**
     * Only clearLocalConfigs synchronizes on this lock.
     */
    private val lock = Object()
    /**
     * Set true only by a readConfig that loaded its files and reset by resetIsReady; awaitIfRead
     * returns at once while it is true.
     */
    private var isRead: Boolean = false
    /**
     * filesDir/eltenix_remotes/<appKey>, assigned on the queue by initialize; while it is null,
     * the queued file tasks do nothing.
     */
    var fileDirectory: File? = null
    /**
     * Folder whose NewConfig and ActiveConfig files activateNewConfig and deleteActiveConfig act
     * on; readConfig, writeConfig and renameActiveConfigFolder set it.
     */
    var activeUserFolder: File? = null
    private var localNewConfig: Map<String, ConfigValue>? = null
    private var localActiveConfig: Map<String, ConfigValue>? = null
    private var currentConfigIsUsed: Boolean = false
    /**
     * Holds one callback; a later setOnCompleteCallback replaces it. readConfig calls it after
     * each read attempt, even a failed one.
     */
    private var onComplete: (() -> Unit)? = null

    /**
     * Creates any missing parent folders. A null appKey makes the !! throw; the error is caught
     * and the result is null.
     */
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

    /**
     * Moves the folder into fileDirectory under its name without prefix, e.g.
     * "DTD_Active_DTD_Default_x" becomes "DTD_Default_x". The new File is returned whether or not
     * renameTo succeeded.
     */
    private fun deleteFolderPrefix(folder: File?, prefix: String): File? {
        folder ?: return null
        val oldName = folder.name
        val newName = oldName.removePrefix(prefix)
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
            // Entries whose source id matches no DTDRemoteConfigSource are dropped. For example,
            // {"color":{"red":1}} gives "color" -> ConfigValue("red", the source whose value is
            // 1).
            val source = DTDRemoteConfigSource.values().firstOrNull { it.value == sourceId }
            if (source != null) {
                result[key] = ConfigValue(value, source)
            }
        }
        return result
    }

    /**
     * The target name is prefix followed by newName, e.g. ("DTD_Active_", "42") gives
     * "DTD_Active_42" in fileDirectory. The new File is returned even if the rename failed.
     */
    private fun renameFolderWithPrefix(folder: File?, prefix: String, newName: String): File? {
        folder ?: return null
        val newFolder = File(fileDirectory, "$prefix$newName")
        folder.renameTo(newFolder)
        return newFolder
    }

    /**
     * The queued check covers a read that finishes before this task runs. If the read is still
     * pending, readConfig calls the stored callback itself when it finishes.
     */
    private fun setOnCompleteCallback(onComplete: () -> Unit) {
        this.onComplete = onComplete
        QueueManager.remoteConfigStorageQueue {
            if (isRead) this.onComplete?.invoke()
        }
    }

    /**
     * The map is copied first, then each key is overwritten with {value: sourceId}, e.g. "color"
     * -> ConfigValue("red", source 1) becomes {"color":{"red":1}}, the shape fromJson reads back.
     */
    private fun Map<String, ConfigValue>.toJson(): JSONObject {
        val json = JSONObject(this)
        for ((key, configValue) in this) {
            val valueJson = JSONObject()
            valueJson.put(configValue.value.toString(), configValue.source.value)
            json.put(key, valueJson)
        }
        return json
    }

    /**
     * Blocks the caller until readConfig finishes or 5 seconds pass; a timeout is not reported,
     * and the method simply returns.
     */
    override fun awaitIfRead() {
        if (isRead) return
        val latch = CountDownLatch(1)
        setOnCompleteCallback{ latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
    }

    /**
     * Runs on the queue. A folder is deleted when its name, once DEFAULT_PREFIX is removed, equals
     * an id in usersIds; for ["7"], both "7" and "DTD_Default_7" go.
     */
    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        QueueManager.remoteConfigStorageQueue {
            try {
                // Only DEFAULT_PREFIX is stripped, so folders still carrying ACTIVE_PREFIX never
                // match and the active folder is kept.
                fileDirectory?.listFiles()?.forEach { folder ->
                    val folderRemovedPrefix = folder.name.removePrefix(DEFAULT_PREFIX)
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
                    dir.listFiles()?.find { it.name.startsWith(ACTIVE_PREFIX) }?.apply {
                        // For an active default folder this keeps DEFAULT_PREFIX, e.g.
                        // "DTD_Active_DTD_Default_x" becomes "DTD_Default_x".
                        val oldUserId = name.removePrefix(ACTIVE_PREFIX)
                        // A folder that is already the target keeps its prefix. Otherwise, e.g.
                        // with active "DTD_Active_5" and writeConfig("9", false), the old folder
                        // becomes "5" and "DTD_Active_9" is used next.
                        if (oldUserId != if (isDefault) "$DEFAULT_PREFIX$userId" else userId) {
                            try {
                                renameTo(File(dir, oldUserId))
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
                    // creating new directory for user
                    val folderName = ACTIVE_PREFIX + if (isDefault) "$DEFAULT_PREFIX$userId" else userId
                    val newConfigFolder = File(dir, folderName)
                    // An existing folder is reused, so a repeated write for the same user
                    // overwrites its NewConfig file.
                    if (!newConfigFolder.exists()) { newConfigFolder.mkdirs() }
                    activeUserFolder = newConfigFolder
                    // writing config to new config file
                    val newConfigFile = File(newConfigFolder, NEW_CONFIG_NAME)
                    newConfigFile.writeText(config.toJson().toString())
                } catch (t: Throwable) { t.printStackTrace() }
            }
        }
    }

    /**
     * The in-memory switch happens at once; the file switch is queued behind any pending
     * writeConfig, so the NewConfig written by that write is the one renamed.
     */
    override fun activateNewConfig() {
        localNewConfig?.let { localActiveConfig = it }
        QueueManager.remoteConfigStorageQueue {
            try {
                activeUserFolder?.let {
                    val newConfigFile = File(it, NEW_CONFIG_NAME)
                    val activeConfigFile = File(it, ACTIVE_CONFIG_NAME)

                    if (newConfigFile.exists()) {
                        // ActiveConfig is removed first so that the rename into that name has no
                        // existing file in its way.
                        if (activeConfigFile.exists()) activeConfigFile.delete()
                        newConfigFile.renameTo(File(it, ACTIVE_CONFIG_NAME))
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Changes only memory; no file is written.
     */
    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
        localNewConfig = newConfig
    }

    override fun clearLocalConfigs() {
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    /**
     * Runs on the queue and decides the active folder from userId. Null keeps the current active
     * folder, an empty id selects the default user's folder, and any other id selects or creates
     * that user's folder. It then loads both config files from the chosen folder.
     */
    override fun readConfig(userId: String?) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let { fileDir ->
                try {
                    fileDir.listFiles()?.let { rawFiles ->
                        val files = mutableMapOf<String, File>()
                        /**
                         * Config folders keyed by their prefix.
                         * If the DeviceCounting file exists, the config folder
                         * will be renamed with the prefix according to the given user ID.
                         */
                        var isDeviceCounting = false
                        // Each non-marker entry is filed under its prefix class or, if unprefixed,
                        // under its own name. DeviceCounting only sets the flag.
                        rawFiles.forEach {
                            if (it.name.startsWith(DEVICE_COUNTING)) {
                                isDeviceCounting = true
                            } else {
                                when {
                                    // The combined prefix must be tested before ACTIVE_PREFIX,
                                    // since "DTD_Active_DTD_Default_x" also starts with
                                    // ACTIVE_PREFIX. Each prefix keeps one folder; a later listed
                                    // match replaces an earlier one.
                                    it.name.startsWith("$ACTIVE_PREFIX$DEFAULT_PREFIX") -> files["$ACTIVE_PREFIX$DEFAULT_PREFIX"] = it
                                    it.name.startsWith(ACTIVE_PREFIX) -> files[ACTIVE_PREFIX] = it
                                    it.name.startsWith(DEFAULT_PREFIX) -> files[DEFAULT_PREFIX] = it
                                    else -> files[it.name] = it
                                }
                            }
                        }

                        var activeUserDir: File?

                        if (userId == null) {
                            activeUserDir = (files["$ACTIVE_PREFIX$DEFAULT_PREFIX"]
                                ?: files[ACTIVE_PREFIX])
                        } else if (userId.isNotEmpty()) {
                            // Under device counting, the first map entry is renamed to
                            // ACTIVE_PREFIX + userId, whatever its old name; e.g. "DTD_Default_x"
                            // becomes "DTD_Active_9" for userId "9".
                            if (isDeviceCounting) {
                                activeUserDir = renameFolderWithPrefix(
                                    files.values.firstOrNull(),
                                    ACTIVE_PREFIX,
                                    userId
                                )
                            } else {
                                activeUserDir = files["$ACTIVE_PREFIX$DEFAULT_PREFIX"]
                                    ?: files[ACTIVE_PREFIX]
                                val folderName = activeUserDir?.name?.removePrefix(ACTIVE_PREFIX)
                                // E.g. with active "DTD_Active_5" and userId "9": an existing
                                // folder "9" becomes "DTD_Active_9"; without one, the active
                                // default folder is renamed instead.
                                if (folderName != userId) {
                                    val defaultUserFolder = files["$ACTIVE_PREFIX$DEFAULT_PREFIX"]
                                    val previousActiveFolder = files[ACTIVE_PREFIX]
                                    val bindingUserFolder = files[userId]
                                    /* If a folder for userId exists, it becomes the active one,
                                     * otherwise the default user folder is renamed for userId
                                     */
                                    activeUserDir =
                                        if (bindingUserFolder == null) renameFolderWithPrefix(
                                            defaultUserFolder,
                                            ACTIVE_PREFIX,
                                            userId
                                        )
                                        else renameFolderWithPrefix(
                                            bindingUserFolder,
                                            ACTIVE_PREFIX,
                                            userId
                                        )

                                    // Remove the active prefix from the other folders
                                    deleteFolderPrefix(defaultUserFolder, ACTIVE_PREFIX)
                                    // Strips ACTIVE_PREFIX from the previously active folders, so
                                    // an active default folder goes back to "DTD_Default_x".
                                    deleteFolderPrefix(previousActiveFolder, ACTIVE_PREFIX)
                                }
                            }
                        } else {
                            // An empty userId means the default user; if an active default folder
                            // already exists, it is used unchanged.
                            activeUserDir = files["$ACTIVE_PREFIX$DEFAULT_PREFIX"]
                            if (activeUserDir == null) {
                                if (isDeviceCounting) {

                                    val countingFolder = files.values.firstOrNull()
                                    // The first map entry loses ACTIVE_PREFIX and gains the
                                    // combined prefix, e.g. "DTD_Active_4" becomes
                                    // "DTD_Active_DTD_Default_4".
                                    val oldName = countingFolder?.name?.removePrefix(ACTIVE_PREFIX)
                                    activeUserDir = File(fileDir, "$ACTIVE_PREFIX$DEFAULT_PREFIX$oldName")
                                    countingFolder?.renameTo(activeUserDir)
                                } else {

                                    val defaultUserFolder = files[DEFAULT_PREFIX]
                                    // The default folder's name already carries DEFAULT_PREFIX, so
                                    // "DTD_Default_x" becomes "DTD_Active_DTD_Default_x".
                                    activeUserDir = renameFolderWithPrefix(
                                        defaultUserFolder,
                                        ACTIVE_PREFIX,
                                        defaultUserFolder?.name ?: ""
                                    )

                                    // Remove the active prefix from the other folder
                                    val previousActiveFolder = files[ACTIVE_PREFIX]
                                    deleteFolderPrefix(previousActiveFolder, ACTIVE_PREFIX)
                                }
                            }
                        }

                        val localNewConfigFile = File(activeUserDir, NEW_CONFIG_NAME)
                        val localActiveConfigFile = File(activeUserDir, ACTIVE_CONFIG_NAME)

                        // A missing file leaves the matching map null. Malformed JSON throws; it
                        // is caught before isRead is set, so isRead stays false.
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
                // Runs after both success and a caught error, releasing any awaitIfRead waiter.
                onComplete?.invoke()
            }
        }
    }

    /**
     * The flag is only stored and returned here.
     */
    override fun getCurrentConfigIsUsed(): Boolean = currentConfigIsUsed

    override fun setCurrentConfigIsUsed(currentConfigIsUsed: Boolean) {
        this.currentConfigIsUsed = currentConfigIsUsed
    }

    /**
     * Returns the in-memory copy. It is null before a read or after clearLocalConfigs, and empty
     * after deleteActiveConfig removed the file.
     */
    override fun getActiveConfig(): Map<String, ConfigValue>? {
        return localActiveConfig
    }

    /**
     * Only an exact folder name matches, so a prefixed folder such as "DTD_Active_5" is not found
     * for fromUserId "5".
     */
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

    /**
     * After this, awaitIfRead blocks until the next readConfig completes.
     */
    override fun resetIsReady() {
        isRead = false
    }

    override fun deleteActiveConfig() {
        QueueManager.remoteConfigStorageQueue {
            // Uses the activeUserFolder current when the task runs, not when it was queued.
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

    /**
     * appKey is kept at once, while the folder is created on the queue, so only tasks queued after
     * this one see fileDirectory set.
     */
    override fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        QueueManager.remoteConfigStorageQueue {
            this.fileDirectory = createRemoteConfigFolder(context, appKey)
        }
    }

    /**
     * Returns true only when a folder for fromUserId exists, ignoring prefixes, and the active
     * folder minus ACTIVE_PREFIX equals toUserId. E.g. folders "5" and "DTD_Active_9" with ("5",
     * "9") give true. Device counting always gives false.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        val dir = fileDirectory ?: return false
        val isDeviceCounting = File(dir, DEVICE_COUNTING).exists()

        if (isDeviceCounting) return false

        if (fromUserId != toUserId) {

            val filesList = dir.listFiles() ?: return false

            // Find existing fromUserIdDir
            val fromUserIdDir = filesList.find {
                var folderRemovedPrefix = it.name
                if (folderRemovedPrefix.startsWith(ACTIVE_PREFIX)) folderRemovedPrefix = folderRemovedPrefix.removePrefix(ACTIVE_PREFIX)
                if (folderRemovedPrefix.startsWith(DEFAULT_PREFIX)) folderRemovedPrefix = folderRemovedPrefix.removePrefix(DEFAULT_PREFIX)
                folderRemovedPrefix == fromUserId
            }

            if (fromUserIdDir != null) {
                val activePrefixedFolder =
                    filesList.find { it.name.contains(ACTIVE_PREFIX) } ?: return false
                val activeFolderName = activePrefixedFolder.name.removePrefix(ACTIVE_PREFIX)
                // prevUserId changes here only when both folders were found.
                prevUserId = if (toUserId.isEmpty()) null else toUserId
                return activeFolderName == toUserId
            }
        }

        return false
    }


    /**
     * A default session stays on its folder when an active default folder exists, no earlier user
     * id was recorded and userId has no folder; that returns false. Otherwise the result is
     * whether userId differs from the active name, e.g. active "DTD_Active_3" gives false for "3"
     * and true for "4".
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        val dir = fileDirectory ?: return false
        val isDeviceCounting = File(dir, DEVICE_COUNTING).exists()

        if (isDeviceCounting) return false

        val filesList = dir.listFiles() ?: return false
        val thereIsActiveDefaultUserFolder =
            filesList.find { it.name.contains("$ACTIVE_PREFIX$DEFAULT_PREFIX") } != null
        var activeUserName =
            filesList.find { it.name.contains(ACTIVE_PREFIX) }?.name?.removePrefix(ACTIVE_PREFIX)

        val staysOnDefaultFolder = thereIsActiveDefaultUserFolder && prevUserId == null && filesList.none {
            var folderRemovedPrefix = it.name
            if (folderRemovedPrefix.startsWith(ACTIVE_PREFIX)) folderRemovedPrefix =
                folderRemovedPrefix.removePrefix(ACTIVE_PREFIX)
            if (folderRemovedPrefix.startsWith(DEFAULT_PREFIX)) folderRemovedPrefix =
                folderRemovedPrefix.removePrefix(DEFAULT_PREFIX)
            folderRemovedPrefix == userId
        }

        // Recorded on every call that passes the early returns, so the next call sees this id as
        // the previous user.
        prevUserId = if (userId.isEmpty()) null else userId

        return !staysOnDefaultFolder && userId != activeUserName
    }

    /**
     * Runs on the queue; user counting deletes the marker file and device counting creates it if
     * missing.
     */
    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.let {
                try {
                    val deviceCountingFile = File(it, DEVICE_COUNTING)
                    when (isUserCounting) {
                        true -> if (deviceCountingFile.exists()) deviceCountingFile.delete()
                        false -> if (!deviceCountingFile.exists()) deviceCountingFile.createNewFile()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    /**
     * Renames the first listed folder starting with ACTIVE_PREFIX to ACTIVE_PREFIX + userId, with
     * DEFAULT_PREFIX between for a default user. A null userId does nothing.
     */
    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            userId?.let {
                fileDirectory?.let { dir ->
                    try {
                        // renaming active user's folder
                        dir.listFiles()?.find { it.name.startsWith(ACTIVE_PREFIX) }?.apply {
                            when (isDefaultUser) {
                                true -> {
                                    val renamed = File(
                                        dir,
                                        "$ACTIVE_PREFIX$DEFAULT_PREFIX${userId}"
                                    )
                                    this.renameTo(renamed)
                                    // activeUserFolder points at the new name even if renameTo
                                    // failed.
                                    activeUserFolder = renamed
                                }
                                false -> {
                                    val renamed = File(dir, "$ACTIVE_PREFIX${userId}")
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
