package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark

/**
 * Row of "autoPurchasesMarks": an orderId already sent as an AutoPurchase for a project. The table
 * has the columns of "paymentMarks", so its rows are PaymentMarks.
 */
internal typealias AutoPurchasesMark = PaymentMark
