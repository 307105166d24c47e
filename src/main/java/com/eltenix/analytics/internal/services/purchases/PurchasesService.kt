/*
 * Records which order ids of the active project were already sent, keeping auto purchases and
 * currency payments in two separate tables of PaymentMark rows. The is-checks load the whole table
 * and scan it in memory for a row matching both project and order id. The mark calls insert a new
 * row without looking for an existing one, so a caller checks before marking.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * Payment marks (real currency and subscription payments) and auto purchase marks of the active
 * project, one row per sent orderId.
 */
internal class PurchasesService(
    private val stateManager: IStateManager,
    private val paymentMarksRepository: IRepository,
    private val autoPurchasesMarksRepository: IRepository
) : IPurchasesService {

    /**
     * Read anew on each call, so switching the active project changes which marks count.
     */
    private fun projectId() = stateManager.getActiveProject().idKey

    override fun isAutoPaymentMarked(orderId: String): Boolean =
        (autoPurchasesMarksRepository.getAll(PaymentMark.getColumnsTypes()) as List<PaymentMark>)
            .any { it.projectId == projectId() && it.orderId == orderId }

    override fun isCurrencyPaymentMarked(orderId: String): Boolean =
        (paymentMarksRepository.getAll(PaymentMark.getColumnsTypes()) as List<PaymentMark>)
            .any { it.projectId == projectId() && it.orderId == orderId }

    override fun markAutoPayment(orderId: String) =
        autoPurchasesMarksRepository.insert(PaymentMark(projectId = projectId(), orderId = orderId))

    override fun markCurrencyPayment(orderId: String) =
        paymentMarksRepository.insert(PaymentMark(projectId = projectId(), orderId = orderId))
}
