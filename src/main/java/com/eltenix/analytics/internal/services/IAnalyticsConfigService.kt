package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.UserIdentifications

/**
 * Asks the backend for the SDK config and for the backend ids of the active user.
 */
internal interface IAnalyticsConfigService {

    /**
     * Requests the SDK config; a received config reaches the listener of setOnSdkConfigUpdate.
     */
    fun receiveAnalyticsConfig()

    /**
     * Requests the backend ids; received ids are stored and the eltenix id reaches the listener
     * of setOnIdentifiersUpdate.
     */
    fun receiveUserBackendIds()

    /**
     * Stores received backend ids (the A/B config answer carries them too) and gives the eltenix
     * id to the listener of setOnIdentifiersUpdate; an answer without an eltenix id is ignored.
     */
    fun updateUserBackendIds(received: UserIdentifications)

    /**
     * Marks the stored backend ids as invalid, so they are requested again.
     */
    fun invalidateUserBackendIds()

    fun setOnSdkConfigUpdate(listener: (ConfigEntry) -> Unit)

    fun setOnIdentifiersUpdate(listener: ((Long) -> Unit)?)
}
