package com.eltenix.analytics.internal.services.purchases

/**
 * The order ids of the active project already sent as payments, so each is sent once.
 */
internal interface IPurchasesService {

    fun isAutoPaymentMarked(orderId: String): Boolean

    fun isCurrencyPaymentMarked(orderId: String): Boolean

    fun markAutoPayment(orderId: String)

    fun markCurrencyPayment(orderId: String)
}
