/*
 * Tests the two services that sum the resource amounts stored for the active user. Both share one
 * state manager over a fresh database. CurrencyAccrualService groups accruals by accrual type,
 * then by source, then by currency name. LevelResourceService groups level resources only by type
 * and name. Each service can clear everything stored for the active user.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyAccrualServiceTest {
    private val fixture = ServicesFixture()
    /**
     * Each service gets its own table from the fixture; both read the active user from the same
     * state manager.
     */
    private val accruals = CurrencyAccrualService(fixture.stateManager, fixture.repository("currencyAccrualResources"))
    private val levels = LevelResourceService(fixture.stateManager, fixture.repository("levelResource"))

    private fun accrue(type: DTDAccrualType, name: String, amount: Long, source: String) =
        accruals.addCurrencyAccrual(CurrencyAccrualResource(type = type, name = name, amount = amount, source = source))

    @Test
    fun accrualsAreSummedBySourceAndName() {
        accrue(DTDAccrualType.Earned, "gold", 5, "quest")
        accrue(DTDAccrualType.Earned, "gold", 3, "quest")
        accrue(DTDAccrualType.Earned, "gold", 4, "chest")
        accrue(DTDAccrualType.Earned, "coins", 1, "quest")
        accrue(DTDAccrualType.Bought, "gems", 2, "shop")

        // Trace: gold from quest is 5 + 3 = 8, chest keeps its own gold 4, coins from quest is 1,
        // and the bought gems do not show among the earned resources.
        assertEquals(
            mapOf("quest" to mapOf("gold" to 8L, "coins" to 1L), "chest" to mapOf("gold" to 4L)),
            accruals.getEarnedResources(10, null)
        )
        // Only the first numberOfCurrencies names are counted.
        assertEquals(mapOf("quest" to mapOf("gold" to 8L), "chest" to mapOf("gold" to 4L)), accruals.getEarnedResources(1, null))
        // Bought resources are read for an explicit user, here the active one, while the earned
        // queries above pass null.
        assertEquals(mapOf("shop" to mapOf("gems" to 2L)), accruals.getBoughtResources(10, fixture.stateManager.getActiveUser()))

        assertTrue(accruals.isContainsCurrencyAccrual())
        // All five accruals belonged to the active user, so nothing is stored after the removal.
        accruals.removeResourcesForActiveUser()
        assertFalse(accruals.isContainsCurrencyAccrual())
    }

    @Test
    fun levelResourcesAreSummedByName() {
        levels.addLevelResource(LevelResource(type = LevelResourceType.Spent, name = "gold", amount = 5))
        levels.addLevelResource(LevelResource(type = LevelResourceType.Spent, name = "gold", amount = 2))
        levels.addLevelResource(LevelResource(type = LevelResourceType.Earned, name = "gems", amount = 1))

        // Spent gold is 5 + 2 = 7; the earned gems stay in their own map.
        assertEquals(mapOf("gold" to 7L), levels.getSpendResources(10))
        assertEquals(mapOf("gems" to 1L), levels.getEarnedResources(10))
        levels.removeResourcesForActiveUser()
        // After removal for the active user, the query gives an empty map rather than failing.
        assertEquals(emptyMap<String, Long>(), levels.getSpendResources(10))
    }
}
