package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * The people card of the active user, kept in the database, with the keys changed since the last
 * `pl` event.
 */
internal interface IPeopleService {

    /**
     * Adds the pending `pl` events of the active user: a cleared card gives one with null
     * parameters; changed keys give one with the whole card (fullCard) or only those keys, an
     * unset key as null. Does nothing without a session or pending change.
     */
    fun generatePeopleEvent(fullCard: Boolean)

    /**
     * The whole card (all) or only its changed keys.
     */
    fun getParameters(all: Boolean): Map<String, PeopleParameter>

    fun removeInactiveUsers(users: List<User>)

    /**
     * Sets the value and marks the key changed.
     */
    fun setValue(key: String, value: PeopleParameter)

    /**
     * Adds the number to the stored one (a Long sum stays Long, otherwise Double); a key without
     * a number takes the value.
     */
    fun increment(key: String, value: PeopleParameter)

    fun unset(keys: List<String>)

    fun getValue(key: String): PeopleParameter?

    /**
     * Empties the card and tells the listener of setOnClearedCard.
     */
    fun clearCard()

    fun setOnClearedCard(listener: () -> Unit)

    /**
     * Called when the changed keys reach the limit of one `pl` event.
     */
    fun setOnFilledCustomParams(listener: () -> Unit)

    /**
     * Called after every change of the card.
     */
    fun setPeopleCardIsChanged(listener: () -> Unit)
}
