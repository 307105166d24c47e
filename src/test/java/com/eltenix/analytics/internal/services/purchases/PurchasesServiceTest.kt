/*
 * Checks two services built on the shared ServicesFixture. PurchasesService keeps separate marks
 * per order id for currency and auto payments, each kind in its own repository.
 * SubscriptionService tracks whether purchase history still needs restoring, and a config entry
 * can ask for that restore again.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.services.ServicesFixture
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchasesServiceTest {
    /**
     * JUnit builds a new test class instance for each test method, so each test gets its own
     * fixture.
     */
    private val fixture = ServicesFixture()

    @Test
    fun anOrderIdIsMarkedOncePerKindOfPayment() {
        // The two kinds of mark go to separately named repositories, which is why marking one kind
        // leaves the other unmarked.
        val purchases = PurchasesService(
            fixture.stateManager, fixture.repository("paymentMarks"), fixture.repository("autoPurchasesMarks")
        )
        assertFalse(purchases.isCurrencyPaymentMarked("o1"))
        purchases.markCurrencyPayment("o1")
        assertTrue(purchases.isCurrencyPaymentMarked("o1"))
        // The same order id "o1", already marked as a currency payment, still counts as unmarked
        // for auto payments.
        assertFalse(purchases.isAutoPaymentMarked("o1"))
        purchases.markAutoPayment("o1")
        assertTrue(purchases.isAutoPaymentMarked("o1"))
    }

    @Test
    fun theHistoryIsRestoredOnceUntilTheConfigAsksAgain() {
        val subscriptions = SubscriptionService(fixture.stateManager, fixture.repository("subscriptions"))
        assertTrue(subscriptions.isNeedRestoreHistory())
        subscriptions.markAsSendRestoredHistory()
        assertFalse(subscriptions.isNeedRestoreHistory())

        // A default ConfigEntry asks for no reset, while subscriptionHistoryVersion = 2 does, even
        // after the history was marked as sent.
        assertFalse(subscriptions.isHistoryNeedReset(ConfigEntry()))
        assertTrue(subscriptions.isHistoryNeedReset(ConfigEntry(subscriptionHistoryVersion = 2)))
        // Clearing the mark makes a restore needed again, as on the first run.
        subscriptions.resetHistoryMark()
        assertTrue(subscriptions.isNeedRestoreHistory())
    }
}
