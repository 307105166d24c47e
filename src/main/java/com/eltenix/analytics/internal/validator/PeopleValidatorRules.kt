package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys

/**
 * The rules of the user card (people) calls; each rejection is logged.
 */
internal object PeopleValidatorRules {

    data class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParameter)

    /** A key is a non-empty name of at most [ValidatorRules.NAME_LENGTH] characters. */
    fun validateKey(methodName: String, key: String?): String? =
        key.takeIf { Validator.isValidString(methodName, "The key argument value", it, ValidatorRules.NAME_LENGTH) }

    /** A value must be set (use unset to remove a key), finite, and a text not too long. */
    fun validateSet(methodName: String, key: String, value: PeopleParameter): ValidPeopleParameter? {
        val validKey = validateKey(methodName, key) ?: return null
        val reason = when {
            value is PeopleParameterEmpty -> "the value of [$key] is empty"
            value is PeopleParameterDouble && (value.value.isNaN() || value.value.isInfinite()) ->
                "the value of [$key] is not a finite number"
            value is PeopleParameterString && value.value.length > ValidatorRules.TEXT_LENGTH ->
                "the value of [$key] is longer than ${ValidatorRules.TEXT_LENGTH} characters"
            else -> null
        }
        if (reason != null) {
            Validator.fail(methodName, reason)
            return null
        }
        return ValidPeopleParameter(validKey, value)
    }

    /** The reserved keys (cheater, tester) take only boolean values. */
    fun validateReservedValueType(reserved: PeopleReservedKeys, value: PeopleParameter): Boolean {
        if (value !is PeopleParameterBoolean) {
            Validator.fail("set", "the reserved key [${reserved.value}] takes only a boolean value")
            return false
        }
        return true
    }

    /** Keeps the valid keys, each once. */
    fun validateUnset(methodName: String, keys: List<String>): List<String> =
        keys.mapNotNull { validateKey(methodName, it) }.distinct()
}
