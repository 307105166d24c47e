package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * Whether the subscription history of the active project was sent.
 */
internal interface ISubscriptionService {

    /**
     * True when the new config carries another subscriptionHistoryVersion than the stored one, so
     * the history must be sent again; read before the config is applied.
     */
    fun isHistoryNeedReset(config: ConfigEntry): Boolean

    fun isNeedRestoreHistory(): Boolean

    fun markAsSendRestoredHistory()

    fun resetHistoryMark()
}
