/*
 * Keeps one people card row per user and sends every edit through change, which rewrites the
 * properties, marks the touched keys, saves the row and then tells the listeners.
 * generatePeopleEvent turns the marked keys, and a pending clear, into `pl` events through the
 * events service, then resets those marks. Each method reads the card fresh through card().
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.toDouble
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * One PeopleCard row per user. Each change marks its key; the marked keys go out in the next
 * `pl` event. When they reach the parameter limit of the SDK config, the filled-params listener
 * is told so they are sent at once.
 */
internal class PeopleService(
    private val stateManager: IStateManager,
    private val peopleRepository: IRepository,
    private val eventsService: IEventsService,
    private val activityService: IActivityService
) : IPeopleService {
    private var onClearedCard: (() -> Unit)? = null
    private var onFilledCustomParams: (() -> Unit)? = null
    private var peopleCardIsChanged: (() -> Unit)? = null

    private fun cards() = peopleRepository.getAll(PeopleCard.getColumnsTypes()) as List<PeopleCard>

    /**
     * Reading has a side effect: when the active user has no card yet, an empty one is inserted,
     * so even getValue can create a row.
     */
    private fun card(): PeopleCard {
        val userId = stateManager.getActiveUser().idKey
        return cards().firstOrNull { it.userId == userId }
            ?: PeopleCard(userId = userId).also { peopleRepository.insert(it) }
    }

    private fun change(keys: List<String>, edit: (MutableMap<String, PeopleParameter>) -> Unit) {
        val card = card()
        card.properties = card.properties.toMutableMap().also(edit)
        // A key that is already marked is not added again, so repeated edits of one key count once
        // toward the parameter limit.
        keys.filter { it !in card.changedKeys }.forEach { card.changedKeys.add(it) }
        card.updated = true
        peopleRepository.updateRow(card)
        peopleCardIsChanged?.invoke()
        // The check runs after each change, so once the marked keys reach the limit, the listener
        // is called on every further change until an event clears them.
        if (card.changedKeys.size >= stateManager.activeConfig().eventParamsCount) {
            onFilledCustomParams?.invoke()
        }
    }

    override fun generatePeopleEvent(fullCard: Boolean) {
        val sessionId = activityService.getSessionId() ?: return
        val card = card()
        if (!card.cleared && card.changedKeys.isEmpty()) return
        val level = stateManager.getActiveUser().level.toLong()
        if (card.cleared) eventsService.addEvent(People(level, sessionId, null, null))
        if (card.changedKeys.isNotEmpty()) {
            // With fullCard the whole card is merged over the changed keys. Present keys take
            // their stored values, while an unset key still appears as PeopleParameterEmpty.
            val parameters = if (fullCard) getParameters(false) + card.properties else getParameters(false)
            eventsService.addEvent(People(level, sessionId, parameters, null))
        }
        // The marks are reset only after both events are added, and the row is saved so the next
        // call finds nothing pending.
        card.cleared = false
        card.updated = false
        card.changedKeys.clear()
        peopleRepository.updateRow(card)
    }

    override fun getParameters(all: Boolean): Map<String, PeopleParameter> {
        val card = card()
        return if (all) card.properties
        else card.changedKeys.associateWith { card.properties[it] ?: PeopleParameterEmpty() }
    }

    override fun removeInactiveUsers(users: List<User>) {
        val ids = users.map { it.idKey }
        peopleRepository.deleteRows(cards().filter { it.userId in ids })
    }

    override fun setValue(key: String, value: PeopleParameter) = change(listOf(key)) { it[key] = value }

    override fun increment(key: String, value: PeopleParameter) = change(listOf(key)) {
        val current = it[key]
        it[key] = when {
            current is PeopleParameterLong && value is PeopleParameterLong ->
                PeopleParameterLong(current.value + value.value)
            // Example: Long 5 plus Long 3 stays Long 8. Long 5 plus Double 1.5, or Double 2.0 plus
            // Long 1, becomes a Double sum. A missing or non-numeric stored value is replaced by
            // the given one.
            current is PeopleParameterLong || current is PeopleParameterDouble ->
                PeopleParameterDouble(current.toDouble().value + value.toDouble().value)
            else -> value
        }
    }

    override fun unset(keys: List<String>) = change(keys) { properties -> keys.forEach { properties.remove(it) } }

    override fun getValue(key: String): PeopleParameter? = card().properties[key]

    override fun clearCard() {
        val card = card()
        card.properties = mutableMapOf()
        card.changedKeys.clear()
        // Pending changed keys are dropped, and the cleared flag makes the next
        // generatePeopleEvent add a parameterless event first.
        card.cleared = true
        card.updated = true
        peopleRepository.updateRow(card)
        peopleCardIsChanged?.invoke()
        onClearedCard?.invoke()
    }

    override fun setOnClearedCard(listener: () -> Unit) {
        onClearedCard = listener
    }

    override fun setOnFilledCustomParams(listener: () -> Unit) {
        onFilledCustomParams = listener
    }

    override fun setPeopleCardIsChanged(listener: () -> Unit) {
        peopleCardIsChanged = listener
    }
}
