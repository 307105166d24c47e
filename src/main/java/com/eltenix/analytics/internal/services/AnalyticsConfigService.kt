/*
 * Talks to the backend synchronously on the calling thread. receiveAnalyticsConfig posts the SDK
 * and app versions and hands a ConfigEntry answer to the setOnSdkConfigUpdate listener.
 * receiveUserBackendIds posts a user card and passes the ids of a SummaryBackendData answer to
 * updateUserBackendIds. That method writes them into the device identifiers row, clears the user's
 * previousUserId and calls the setOnIdentifiersUpdate listener. While a listener is unset, a
 * received config is passed nowhere, though ids are still stored.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.BackendUserCard
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.platform.repository.IApplicationRepository
import com.eltenix.analytics.internal.platform.repository.IDeviceRepository
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONObject

/**
 * Requests the SDK config and the backend ids from the backend on the calling thread; received
 * ids are stored in the project's device identifiers.
 */
internal class AnalyticsConfigService(
    private val stateManager: IStateManager,
    private val backendRepository: IBackendRepository,
    private val userRepository: IRepository,
    private val deviceIdentifiersRepository: IRepository,
    private val applicationRepository: IApplicationRepository,
    private val deviceRepository: IDeviceRepository
) : IAnalyticsConfigService {
    private var onSdkConfigUpdate: ((ConfigEntry) -> Unit)? = null
    private var onIdentifiersUpdate: ((Long) -> Unit)? = null

    override fun receiveAnalyticsConfig() {
        // The body holds only the two version names, under sdkVersion and appVersion.
        val body = JSONObject()
            .put("sdkVersion", applicationRepository.getSdkVersionName())
            .put("appVersion", applicationRepository.getVersionName())
            .toString()
        val message = BackendMessage(body, stateManager.getIdentifiers())
        // Any answer that is not a ConfigEntry only logs a warning naming its class; the stored
        // config stays.
        when (val config = backendRepository.requestConfig(stateManager.appKey, message)) {
            is ConfigEntry -> onSdkConfigUpdate?.invoke(config)
            else -> Logger.warning("The SDK config is not received [${config.javaClass.simpleName}], the stored one is kept")
        }
    }

    override fun receiveUserBackendIds() {
        val user = stateManager.getActiveUser()
        // The card carries the language, the active user's level and the OS release.
        val card = BackendUserCard(deviceRepository.getLanguage(), user.level, deviceRepository.getDeviceVersionKey())
        val message = BackendMessage(card.getJson(), stateManager.getIdentifiers())
        val answer = backendRepository.requestBackendUserData(stateManager.appKey, message)
        // Any other answer is logged with its toString and leaves the stored ids untouched.
        if (answer !is SummaryBackendData) {
            Logger.warning("The backend ids are not received [$answer]")
            return
        }
        updateUserBackendIds(answer.userIdentifications)
    }

    override fun updateUserBackendIds(received: UserIdentifications) {
        // Without an eltenixId nothing is written and the listener is not called, even if other
        // fields arrived.
        val eltenixId = received.eltenixId ?: return
        val user = stateManager.getActiveUser()
        val ids = stateManager.getDeviceIdentifiers()
        ids.eltenixId = eltenixId
        // The cross-platform id and the timestamp are copied as received, null included.
        ids.crossPlatformEltenixId = received.crossPlatformEltenixId
        ids.eltenixIdTimestamp = received.eltenixIdTimestamp
        // Clearing previousDeviceIdentifier and setting isValid mark the ids as fresh, undoing
        // invalidateUserBackendIds.
        ids.previousDeviceIdentifier = null
        ids.isValid = true
        // Both rows are saved before the listener runs, so it sees the stored ids.
        deviceIdentifiersRepository.updateRow(ids)
        // The backend has joined the renamed user with its previous id.
        user.previousUserId = null
        userRepository.updateRow(user)
        onIdentifiersUpdate?.invoke(eltenixId)
    }

    override fun invalidateUserBackendIds() {
        val ids = stateManager.getDeviceIdentifiers()
        // Only the flag changes; the old eltenixId stays stored until updateUserBackendIds
        // replaces it.
        ids.isValid = false
        deviceIdentifiersRepository.updateRow(ids)
    }

    override fun setOnSdkConfigUpdate(listener: (ConfigEntry) -> Unit) {
        onSdkConfigUpdate = listener
    }

    /**
     * Passing null removes the listener.
     */
    override fun setOnIdentifiersUpdate(listener: ((Long) -> Unit)?) {
        onIdentifiersUpdate = listener
    }
}
