package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONException

/**
 * Keeps events in the events table, one row per event with its user, code and JSON, until
 * ReportService packs them. Nothing is stored while tracking is off for the active project.
 */
internal class EventsService(
    private val stateManager: IStateManager,
    private val eventsRepository: IRepository,
    private val eventController: IEventController
) : IEventsService {
    private var onFullStackAction: (() -> Unit)? = null

    override fun addEvent(event: IEncodable) = addEvent(event, stateManager.getActiveUser())

    override fun addEvent(event: IEncodable, user: User) {
        if (!stateManager.getActiveProject().trackingAvailable) return
        val eventObject = EventObject(userId = user.idKey, code = event.code, eventJson = event.getJson())
        eventsRepository.insert(eventObject)
        Logger.debug("Event added: $event")
        eventController.eventProvider?.invoke(eventObject)
        if (eventsRepository.getAll(EventObject.getColumnsTypes()).size >= stateManager.activeConfig().countForRequest) {
            onFullStackAction?.invoke()
        }
    }

    override fun removeAllEvents() = eventsRepository.deleteAll()

    override fun removeInactiveUsers(users: List<User>) {
        val ids = users.map { it.idKey }
        eventsRepository.deleteRows(
            eventsRepository.getAll(EventObject.getColumnsTypes()).filter { (it as EventObject).userId in ids }
        )
    }

    override fun setOnFullStackAction(action: () -> Unit) {
        onFullStackAction = action
    }
}

/**
 * The SDK config kept in the active project; the default config until one has arrived.
 */
internal fun IStateManager.activeConfig(): ConfigEntry = try {
    ConfigEntry.fromJson(getActiveProject().configuration)
} catch (e: JSONException) {
    ConfigEntry.setDefaultConfiguration()
}
