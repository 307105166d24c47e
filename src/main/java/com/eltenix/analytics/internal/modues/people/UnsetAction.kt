/*
 * Action that unsets several profile keys. After confirming the tracker is initialized, it maps
 * each key to its canonical reserved spelling, matched case-insensitively. It then validates the
 * list and passes the result to the api.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.validator.PeopleValidatorRules

class UnsetAction(
    private val owner: PeopleTracker,
    private val keys: List<String>
) : () -> Unit {

    override fun invoke() {
        if (PeopleTracker.checkInitialized(owner, "unset")) {
            val partiallyValidatedKeys = keys.map { key ->
                var value: String? = null
                PeopleReservedKeys.values().find { it.value.equals(key, true) }?.let {
                    value = it.value
                }

                // Keys that match no reserved entry pass through unchanged.
                value ?: key
            }
            val validatedKeys = PeopleValidatorRules.validateUnset("unset", partiallyValidatedKeys)
            owner.api?.unset(validatedKeys)
        }
    }
}
