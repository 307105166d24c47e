/*
 * Turns purchase reports into analytics events and sends them. Each payment method needs an active
 * session id and returns silently without one. It then checks the order id against
 * purchasesService, so a repeated order is only logged. Otherwise it builds the event with the
 * user's level and in-progress data, adds it to eventsService, marks the order, asks peopleService
 * for a people event and flushes buffered events through reportService. Subscription history
 * restoration is gated by subscriptionService and by the autoPurchaseIsInitialized flag.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchase
import com.eltenix.analytics.internal.domain.events.correncyPayment.RealCurrencyPayment
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionHistory
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionPayment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import org.json.JSONObject

class PurchasesLogic(servicesFactory: IServicesFactory) : IPurchases {

    private val activityService: IActivityService = servicesFactory.getActivityService()
    private val purchasesService: IPurchasesService = servicesFactory.getPurchasesService()
    private val userService: IUserService = servicesFactory.getUserService()
    private val eventsService: IEventsService = servicesFactory.getEventsService()
    private val peopleService: IPeopleService = servicesFactory.getPeopleService()
    private val reportService: IReportService = servicesFactory.getReportService()
    private val subscriptionService: ISubscriptionService = servicesFactory.getSubscriptionService()
    private val projectService: IProjectService = servicesFactory.getProjectService()
    /**
     * Set only by autoPurchaseIsInitialized and never cleared here; once it is true,
     * isRestoreTransactionHistoryRequired answers false.
     */
    private var autoPurchaseIsInitialized: Boolean = false

    override fun autoPayment(
        orderId: String,
        amount: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        val sessionId = activityService.getSessionId()
        if (sessionId == null)
            return
        // Auto purchases are tracked by their own marker set, separate from the one used for
        // currency and subscription payments.
        if (!purchasesService.isAutoPaymentMarked(orderId)) {
            val level = userService.getUserLevel()
            val autoPayment =
                AutoPurchase(
                    sessionId,
                    level,
                    amount,
                    orderId,
                    productId,
                    purchaseToken,
                    currencyCode,
                    paymentType,
                    userService.getInProgressData()
                )
            eventsService.addEvent(autoPayment)
            // The order is marked after the event is added, so a second call with the same orderId
            // takes the else branch and only logs.
            purchasesService.markAutoPayment(orderId)
            // Each recorded payment in this class makes this same call before the flush, so a
            // people event accompanies it.
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else Logger.debug("An automatically tracked purchase with orderId [$orderId] is renewal")
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        // Reports the service flag directly, without regard to autoPurchaseIsInitialized.
        callBack(subscriptionService.isNeedRestoreHistory())
    }

    /**
     * Example: after autoPurchaseIsInitialized() has run, the block receives false even when
     * subscriptionService still reports that restoration is needed.
     */
    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        if (autoPurchaseIsInitialized)
            block(false)
        else
            block(subscriptionService.isNeedRestoreHistory())
    }

    override fun autoPurchaseIsInitialized() {
        autoPurchaseIsInitialized = true
    }

    override fun realCurrencyPayment(
        orderId: String,
        amount: Double,
        productId: String,
        currencyCode: String
    ) {
        val sessionId = activityService.getSessionId()
        if (sessionId == null)
            return
        if (!purchasesService.isCurrencyPaymentMarked(orderId)) {
            val level = userService.getUserLevel()
            val realCurrencyPayment =
                RealCurrencyPayment(
                    sessionId,
                    level,
                    amount,
                    orderId,
                    productId,
                    currencyCode,
                    userService.getInProgressData()
                )
            eventsService.addEvent(realCurrencyPayment)
            purchasesService.markCurrencyPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else Logger.debug("Real payment with orderId [$orderId] is already used")
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        // Restoration proceeds only while the service reports it is needed.
        val isNeedRestoreHistory = subscriptionService.isNeedRestoreHistory()
        if (!isNeedRestoreHistory)
            return

        val sessionId = activityService.getSessionId()
        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }

        // Each string must be JSON object text; the org.json JSONObject constructor throws
        // JSONException on malformed input, which would stop the method before anything is marked.
        val purchaseJsons = purchaseList.map { JSONObject(it) }

        // History is marked as sent before the list is filtered or any event is added, so an empty
        // list still goes through this marking.
        subscriptionService.markAsSendRestoredHistory()
        // projectService selects which of the parsed purchases count as current, and the event
        // carries only that selection.
        val actualPurchaseList = projectService.getActualPurchaseList(purchaseJsons)

        // An event is sent only when at least one purchase string was supplied.
        if (purchaseList.isNotEmpty()) {
            eventsService.addEvent(SubscriptionHistory(actualPurchaseList, sessionId))
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    override fun subscriptionPayment(
        orderId: String,
        amount: Double,
        productId: String,
        currencyCode: String
    ) {
        val sessionId = activityService.getSessionId()
        if (sessionId == null)
            return
        // Uses the same currency marker as realCurrencyPayment, so an order id already recorded as
        // a real payment is only logged here, and the reverse also holds.
        if (!purchasesService.isCurrencyPaymentMarked(orderId)) {
            val level = userService.getUserLevel()
            val subscriptionPayment =
                SubscriptionPayment(
                    sessionId,
                    level,
                    amount,
                    orderId,
                    productId,
                    currencyCode,
                    userService.getInProgressData()
                )
            eventsService.addEvent(subscriptionPayment)
            purchasesService.markCurrencyPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else Logger.debug("Subscription payment with orderId [$orderId] is renewal")
    }
}
