package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * Keeps pending accruals in the currencyAccrualResources table, one row per call, until they are
 * summed into a CurrencyAccrual event and removed.
 */
internal class CurrencyAccrualService(
    private val stateManager: IStateManager,
    private val resourcesRepository: IRepository
) : ICurrencyAccrualService {

    override fun addCurrencyAccrual(resource: CurrencyAccrualResource) {
        resource.userId = stateManager.getActiveUser().idKey
        resourcesRepository.insert(resource)
    }

    override fun getEarnedResources(numberOfCurrencies: Int, user: User?) =
        totals(DTDAccrualType.Earned, numberOfCurrencies, user)

    override fun getBoughtResources(numberOfCurrencies: Int, user: User?) =
        totals(DTDAccrualType.Bought, numberOfCurrencies, user)

    override fun getLastCreatedTime(user: User): Long? = resources(user).maxOfOrNull { it.timestamp }

    override fun isContainsCurrencyAccrual() = resources(null).isNotEmpty()

    override fun removeResources(user: User) = resourcesRepository.deleteRows(resources(user))

    override fun removeResourcesForActiveUser() = removeResources(stateManager.getActiveUser())

    override fun removeInactiveUsers(users: List<User>) = users.forEach { removeResources(it) }

    override fun removeAllResources() = resourcesRepository.deleteAll()

    /** The rows of the given user, or of the active user when null. */
    @Suppress("UNCHECKED_CAST")
    private fun resources(user: User?): List<CurrencyAccrualResource> {
        val userId = (user ?: stateManager.getActiveUser()).idKey
        return (resourcesRepository.getAll(CurrencyAccrualResource.getColumnsTypes()) as List<CurrencyAccrualResource>)
            .filter { it.userId == userId }
    }

    /**
     * Amounts of one type summed by source and then by currency name; only the first
     * numberOfCurrencies names (in order of first accrual) are counted.
     */
    private fun totals(type: DTDAccrualType, numberOfCurrencies: Int, user: User?): Map<String, Map<String, Long>> {
        val rows = resources(user).filter { it.type == type }
        val names = rows.map { it.name }.distinct().take(numberOfCurrencies)
        return rows.filter { it.name in names }
            .groupBy { it.source }
            .mapValues { (_, bySource) ->
                bySource.groupBy { it.name }.mapValues { (_, byName) -> byName.sumOf { it.amount } }
            }
    }
}
