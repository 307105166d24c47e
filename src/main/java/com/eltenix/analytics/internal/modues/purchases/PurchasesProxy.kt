/*
 * Gates purchase tracking behind an IPurchases implementation that is supplied later through
 * initialize. Every call except initialize runs inside QueueManager.runIncoming, so the null check
 * and forwarding happen when the queued block executes. Payment and history calls pass through
 * ValidatorRules, which returns the data to forward or null to drop the call, and then through
 * Validator.isExcluded with a short event key. Only when both allow it does the call reach
 * purchasesLogic.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class PurchasesProxy: IPurchasesProxy {
    /**
     * Null until initialize runs. A call queued earlier still reaches the logic if initialize has
     * run by the time its block executes.
     */
    private var purchasesLogic: IPurchases? = null

    /**
     * Despite its name, this only logs, so every caller must return from its block itself.
     */
    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun initialize(purchasesLogic: IPurchases) {
        this.purchasesLogic = purchasesLogic
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming {
            // Binding a non-null local lets the later call skip the safe call that the other
            // methods need.
            val purchases = purchasesLogic ?: run {
                validateInitialization("subscriptionHistory")
                return@runIncoming
            }
            // Validated entries are forwarded as their toString values, whatever element type the
            // validator returns.
            ValidatorRules.validateSubscriptionHistory(purchaseList)?.let {
                if (!Validator.isExcluded("sbsr", null)) {
                    purchases.subscriptionHistory(it.map { purchase -> purchase.toString() })
                }
            }
        }
    }

    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("subscriptionPayment")
                return@runIncoming
            }
            ValidatorRules.validatePayment("SubscriptionPayment", orderId, price, productId, currencyCode)?.let { data ->
                if (!Validator.isExcluded("sbs", null)) {
                    purchasesLogic?.subscriptionPayment(data.orderId, data.price, data.productId, data.currencyCode)
                }
            }
        }
    }

    override fun autoPayment(orderId: String, price: Double, productId: String, purchaseToken: String, currencyCode: String, autoPaymentType: Int) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("autoPayment")
                return@runIncoming
            }
            // Type 0 is validated under AutoPurchasePayment, and any other value, negative
            // included, under AutoSubscriptionPayment. The raw type is forwarded unchanged.
            val method = if (autoPaymentType == 0) "AutoPurchasePayment" else "AutoSubscriptionPayment"
            ValidatorRules.validatePayment(method, orderId, price, productId, currencyCode)?.let { data ->
                if (!Validator.isExcluded("ap", null)) {
                    // purchaseToken skips validation and is passed through as given.
                    purchasesLogic?.autoPayment(data.orderId, data.price, data.productId, purchaseToken, data.currencyCode, autoPaymentType)
                }
            }
        }
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("realCurrencyPayment")
                return@runIncoming
            }
            ValidatorRules.validatePayment("RealCurrencyPayment", orderId, price, productId, currencyCode)?.let { data ->
                if (!Validator.isExcluded("rp", null)) {
                    purchasesLogic?.realCurrencyPayment(data.orderId, data.price, data.productId, data.currencyCode)
                }
            }
        }
    }

    override fun autoPurchaseIsInitialized() {
        QueueManager.runIncoming {
            // Before initialize this is silently skipped, with no log.
            purchasesLogic?.autoPurchaseIsInitialized()
        }
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            // With no logic set, the callback gets false and nothing is logged.
            purchasesLogic?.isNeedRestoreHistory(callBack) ?: callBack(false)
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            // Unlike isNeedRestoreHistory, this answers false first and then logs the
            // uninitialized error.
            purchasesLogic?.isRestoreTransactionHistoryRequired(block) ?: run {
                block(false)
                validateInitialization("isRestoreTransactionHistoryRequired")
            }
        }
    }
}
