package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.people.CheaterMark
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.TesterMark

/**
 * The user card of the active user. Setting a reserved key (cheater, tester) to a boolean also
 * sends its mark event while a session is active.
 */
internal class PeopleLogic(servicesFactory: IServicesFactory) : IPeopleLogic {
    private val peopleService = servicesFactory.getPeopleService()
    private val userService = servicesFactory.getUserService()
    private val activityService = servicesFactory.getActivityService()
    private val eventsService = servicesFactory.getEventsService()

    /**
     * The card's callbacks are registered by the analytics and A/B modules, which react to them;
     * this module has none of its own.
     */
    override fun prepareCallBacks() {
    }

    override fun getValue(key: String, completion: (PeopleParameter?) -> Unit) {
        completion(peopleService.getValue(key))
    }

    override fun setValue(key: String, value: PeopleParameter) {
        peopleService.setValue(key, value)
        val sessionId = activityService.getSessionId() ?: return
        if (value !is PeopleParameterBoolean) return
        when (PeopleReservedKeys.contains(key)) {
            PeopleReservedKeys.Cheater ->
                eventsService.addEvent(CheaterMark(sessionId, userService.getUserLevel(), value.value))
            PeopleReservedKeys.Tester ->
                eventsService.addEvent(TesterMark(sessionId, userService.getUserLevel(), value.value))
            null -> {}
        }
    }

    override fun increment(key: String, value: PeopleParameter) {
        peopleService.increment(key, value)
    }

    override fun unset(keys: List<String>) {
        peopleService.unset(keys)
    }

    override fun clearUser() {
        peopleService.clearCard()
    }
}
