/*
 * Turns push-notification callbacks into analytics events. Each method builds an opened, received
 * or token event and attaches the current session id only when the activity service reports a
 * valid session. It adds the event to the events service, then asks the core analytics proxy to
 * send buffered events.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.push.PushOpened
import com.eltenix.analytics.internal.domain.events.push.PushReceived
import com.eltenix.analytics.internal.domain.events.push.PushToken
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService

internal class MessagingLogic(servicesFactory: IServicesFactory) : IMessaging {
    /**
     * Both services are fetched once at construction and reused by every call.
     */
    private val eventsService: IEventsService = servicesFactory.getEventsService()
    private val activityService: IActivityService = servicesFactory.getActivityService()

    override fun pushOpened(time: Long, pushId: Int, button: String?) {
        val event = PushOpened(
            timestamp = time,
            sessionId = if (activityService.isValidSession()) activityService.sessionId else null,
            pushId = pushId,
            button = button
        )

        eventsService.addEvent(event)
        // The send request comes after addEvent, so the event just added is already buffered when
        // sending is requested.
        Core.getInstance().analyticsProxy.sendBufferedEvents()
    }

    override fun pushReceive(time: Long, pushId: Int) {
        val event = PushReceived(
            timestamp = time,
            sessionId = if (activityService.isValidSession()) activityService.sessionId else null,
            pushId = pushId
        )

        eventsService.addEvent(event)
        Core.getInstance().analyticsProxy.sendBufferedEvents()
    }

    override fun pushToken(token: String, enabled: Boolean) {
        // Unlike the other two events, the token event is built without a timestamp.
        val pushToken = PushToken(
            sessionId = if (activityService.isValidSession()) activityService.sessionId else null,
            token = token,
            isAllowed = enabled
        )

        eventsService.addEvent(pushToken)
        Core.getInstance().analyticsProxy.sendBufferedEvents()
    }
}
