/*
 * Checks the restore-history flags before and after autoPurchaseIsInitialized and after a history
 * is sent. Each payment type and the subscription history are sent twice, but each must reach the
 * stub only once.
 */
package com.eltenix.analytics.internal.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Each payment goes out once per orderId, the subscription history once; the restore flags follow. */
class PurchasesTest : CoreTestBase() {

    @Test
    fun paymentsOncePerOrderAndHistoryOnce() {
        val purchases = core.purchasesProxy
        val answers = mutableListOf<Boolean>()
        // The expected answers come in call order. Before autoPurchaseIsInitialized both flags are
        // true. After it, isNeedRestoreHistory is still true but
        // isRestoreTransactionHistoryRequired is false. After the history is sent,
        // isNeedRestoreHistory is false.
        purchases.isNeedRestoreHistory { answers += it }
        purchases.isRestoreTransactionHistoryRequired { answers += it }
        purchases.autoPurchaseIsInitialized()
        purchases.isNeedRestoreHistory { answers += it }
        purchases.isRestoreTransactionHistoryRequired { answers += it }
        // Each call is made twice with the same orderIds, so the single() checks prove the repeats
        // are dropped.
        repeat(2) {
            purchases.realCurrencyPayment("o1", 1.99, "gems", "USD")
            purchases.subscriptionPayment("o2", 4.99, "vip", "USD")
            purchases.autoPayment("o3", 0.99, "coins", "token", "USD", 0)
            purchases.subscriptionHistory(listOf("""{"productId":"vip","orderId":"o2"}"""))
        }
        purchases.isNeedRestoreHistory { answers += it }
        // Each payment and the history send their report on the incoming queue.
        drain()

        assertEquals(listOf(true, true, true, false, false), answers)
        assertEquals("o1", sent("rp").single().getString("orderId"))
        assertEquals("o2", sent("sbs").single().getString("orderId"))
        assertEquals("o3", sent("ap").single().getString("orderId"))
        val history = sent("sbsr").single().getJSONArray("transactions").getJSONObject(0)
        // The history is regrouped as productID with the list of its transactionIds.
        assertEquals("""{"productID":"vip","transactionIds":["o2"]}""", history.toString())
    }
}
