/*
 * Stores each level resource as its own row tagged with the active user's row key. It answers the
 * spent, earned and bought queries by loading the whole levelResource table, keeping the active
 * user's rows of one type and summing their amounts by name. Removal uses the same per-user filter
 * and deletes by _id. Nothing is cached, so a query sees rows inserted just before it.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * Keeps the resources of the current level in the levelResource table, one row per call.
 */
internal class LevelResourceService(
    private val stateManager: IStateManager,
    private val resourcesRepository: IRepository
) : ILevelResourceService {

    override fun addLevelResource(resource: LevelResource) {
        // The resource gets the active user's row key before the insert, and the per-user filter
        // in resources depends on this field.
        resource.userId = stateManager.getActiveUser().idKey
        resourcesRepository.insert(resource)
    }

    /**
     * Example: Spent rows gold 5, gems 2 and gold 3 with numberOfCurrencies 1 give {gold=8}. A
     * count of 0 gives an empty map, and a negative count makes take throw.
     */
    override fun getSpendResources(numberOfCurrencies: Int) = totals(LevelResourceType.Spent, numberOfCurrencies)

    override fun getEarnedResources(numberOfCurrencies: Int) = totals(LevelResourceType.Earned, numberOfCurrencies)

    override fun getBoughtResources(numberOfCurrencies: Int) = totals(LevelResourceType.Bought, numberOfCurrencies)

    override fun removeResourcesForActiveUser() = removeResources(stateManager.getActiveUser())

    override fun removeInactiveUsers(users: List<User>) = users.forEach { removeResources(it) }

    override fun removeAllResources() = resourcesRepository.deleteAll()

    private fun removeResources(user: User) = resourcesRepository.deleteRows(resources(user))

    @Suppress("UNCHECKED_CAST")
    private fun resources(user: User): List<LevelResource> =
        (resourcesRepository.getAll(LevelResource.getColumnsTypes()) as List<LevelResource>)
            .filter { it.userId == user.idKey }

    /**
     * Amounts of one type for the active user summed by name; only the first numberOfCurrencies
     * names (in order of first record) are kept.
     */
    private fun totals(type: LevelResourceType, numberOfCurrencies: Int): Map<String, Long> =
        resources(stateManager.getActiveUser()).filter { it.type == type }
            .groupBy { it.name }
            .mapValues { (_, rows) -> rows.sumOf { it.amount } }
            .entries.take(numberOfCurrencies)
            .associate { it.key to it.value }
}
