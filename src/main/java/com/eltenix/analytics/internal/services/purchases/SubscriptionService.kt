/*
 * Tracks, per project, whether the restored subscription history was sent, in one SubscriptionInfo
 * row. It also compares the subscription history version of the active config with that of a new
 * config. Reads and both mark calls go through info, so any of them may create the row on first
 * use; setSent then rewrites its flag with updateRow.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.services.activeConfig
import com.eltenix.analytics.internal.services.updateRow
import com.eltenix.analytics.internal.storage.IRepository

/**
 * The subscriptions row of the active project: whether its subscription history was sent.
 */
internal class SubscriptionService(
    private val stateManager: IStateManager,
    private val subscriptionRepository: IRepository
) : ISubscriptionService {

    private fun info(): SubscriptionInfo {
        val projectId = stateManager.getActiveProject().idKey
        // Only the first row for the project is used. A missing row is inserted before it is
        // returned, so later calls find it.
        return (subscriptionRepository.getAll(SubscriptionInfo.getColumnsTypes()) as List<SubscriptionInfo>)
            .firstOrNull { it.projectId == projectId }
            ?: SubscriptionInfo(projectId = projectId).also { subscriptionRepository.insert(it) }
    }

    private fun setSent(sent: Boolean) {
        val info = info()
        info.alreadySendRestoreEvent = sent
        subscriptionRepository.updateRow(info)
    }

    override fun isHistoryNeedReset(config: ConfigEntry): Boolean =
        stateManager.activeConfig().subscriptionHistoryVersion != config.subscriptionHistoryVersion

    /**
     * Becomes false after markAsSendRestoredHistory and true again after resetHistoryMark.
     */
    override fun isNeedRestoreHistory(): Boolean = !info().alreadySendRestoreEvent

    override fun markAsSendRestoredHistory() = setSent(true)

    override fun resetHistoryMark() = setSent(false)
}
