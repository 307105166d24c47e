/*
 * Profile operations the tracker calls after validation: set, read through a completion callback,
 * unset, increment and clear.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

interface PeopleOperations {

    fun setValue(key: String, value: PeopleParameter)

    fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit)

    fun unset(keys: List<String>)

    fun increment(key: String, value: PeopleParameter)

    fun clearUser()
}
