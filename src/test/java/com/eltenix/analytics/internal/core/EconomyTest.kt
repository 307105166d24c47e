/*
 * Calls the analytics proxy's economy methods within one session, sends the buffer once and checks
 * the values of each event as the stub received them.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.analytics.DTDAccrualType
import org.junit.Assert.assertEquals
import org.junit.Test

/** Accruals summed by source, one balance a session, a virtual payment, a level up and the level. */
class EconomyTest : CoreTestBase() {

    @Test
    fun economyAndLevelUp() {
        val a = core.analyticsProxy
        // The two quest earnings of gold, 5 and 7, add up to 12 in a single ca event. The bought
        // gems are kept separately under shop.
        a.currencyAccrual("gold", 5, "quest", DTDAccrualType.Earned)
        a.currencyAccrual("gold", 7, "quest", DTDAccrualType.Earned)
        a.currencyAccrual("gems", 2, "shop", DTDAccrualType.Bought)
        // Only the first balance of the session is sent, so cb holds 12, not 13.
        a.currentBalance(mapOf("gold" to 12L))
        a.currentBalance(mapOf("gold" to 13L))
        a.virtualCurrencyPayment("sword", "weapon", 1, mapOf("gold" to 3))
        a.levelUp(2, mapOf("gold" to 9L))
        // Level 0 is rejected, so the level stays at 2 from levelUp.
        a.setCurrentLevel(0) // rejected
        var level = 0
        // The callback has run by the time send() has drained the queues.
        a.getCurrentLevel { level = it }
        send()

        assertEquals(2, level)
        sent("ca").single().let {
            assertEquals(12, it.getJSONObject("earned").getJSONObject("quest").getInt("gold"))
            assertEquals(2, it.getJSONObject("bought").getJSONObject("shop").getInt("gems"))
        }
        assertEquals(12, sent("cb").single().getJSONObject("balance").getInt("gold"))
        assertEquals(3, sent("vp").single().getJSONObject("purchasePrice").getInt("gold"))
        // lu carries the level and its balance, plus totals since the session began: 3 gold spent
        // on the sword, 12 earned and 2 gems bought.
        sent("lu").single().let {
            assertEquals(2, it.getInt("level"))
            assertEquals(9, it.getJSONObject("balance").getInt("gold"))
            assertEquals(3, it.getJSONObject("spent").getInt("gold"))
            assertEquals(12, it.getJSONObject("earned").getInt("gold"))
            assertEquals(2, it.getJSONObject("bought").getInt("gems"))
        }
    }
}
