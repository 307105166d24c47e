/*
 * Guards people-profile operations and forwards them to an IPeopleLogic supplied later through
 * initialize. Every public call runs its work through QueueManager.runIncoming. Each queued block
 * first checks that initialize has run, and logs an error and drops the call when it has not;
 * getValue answers null in that case. Keys are then mapped to reserved names where they match,
 * checked by PeopleValidatorRules and filtered through Validator.isExcluded under the "pl" group
 * before the delegate sees them.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

/**
 * The Proxy for the people logic module
 */

class PeopleLogicProxy : IPeopleLogicProxy {
    /**
     * Null until initialize is called; validateInitialization reads it to decide whether a queued
     * call may proceed.
     */
    private var peopleLogic: IPeopleLogic? = null

    /**
     * Returns the validated key and parameter, or null in three cases: a reserved key's value has
     * the wrong type, validateSet rejects the pair, or the resulting key is excluded. A key
     * matching a reserved name case-insensitively, such as "Tester", is replaced by the reserved
     * spelling "tester" before validation.
     */
    private fun validateChanges(
        key: String,
        parameter: PeopleParameter,
        methodName: String
    ): PeopleValidatorRules.ValidPeopleParameter? {

        val reserved = PeopleReservedKeys.contains(key)
        var validKey = key
        if (reserved != null) {
            validKey = reserved.value
            if (!PeopleValidatorRules.validateReservedValueType(reserved, parameter)) {
                return null
            }
        }

        val valid = PeopleValidatorRules.validateSet(methodName, validKey, parameter)

        // The exclusion check is made against the normalized key, so input "TESTER" is checked as
        // "tester".
        if (Validator.isExcluded("pl", validKey)) {
            return null
        }

        return valid
    }

    /**
     * Logs and returns false while peopleLogic is unset, which lets each proxy method abort
     * without touching the delegate.
     */
    private fun validateInitialization(methodName: String): Boolean {
        if (peopleLogic == null) {
            Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
            return false
        }
        return true
    }

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }

    // region IPeopleLogic proxy methods

    override fun increment(methodName: String, key: String, value: PeopleParameter) {
        // Follows the same validation path as setValue; only the delegate call differs.
        QueueManager.runIncoming {
            if (validateInitialization(methodName)) {
                val valid = validateChanges(key, value, methodName)
                if (valid != null)
                    peopleLogic?.increment(valid.key, valid.peopleParameter)
            }
        }
    }

    /**
     * Unlike setValue, this skips reserved-key normalization and the value-type check, passes the
     * key straight to validateSet and stores the result through the delegate's setValue.
     */
    override fun setReservedValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (validateInitialization(methodName)) {
                val valid = PeopleValidatorRules.validateSet(methodName, key, value)
                if (valid != null && !Validator.isExcluded("pl", valid.key)) {
                    peopleLogic?.setValue(valid.key, valid.peopleParameter)
                }
            }
        }
    }

    override fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (validateInitialization(methodName)) {
                val valid = validateChanges(key, value, methodName)
                if (valid != null)
                    peopleLogic?.setValue(valid.key, valid.peopleParameter)
            }
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {
            if (validateInitialization(methodName)) {
                // Reserved names are normalized per key before validation, so "Cheater" becomes
                // "cheater" while other keys pass unchanged.
                val keys = properties.map {
                    val reserved = PeopleReservedKeys.contains(it)
                    reserved?.value ?: it
                }
                val validKeys = PeopleValidatorRules.validateUnset(methodName, keys)
                val filtered = validKeys.filter {
                    !Validator.isExcluded("pl", it)
                }
                // The delegate is skipped when every key was rejected or excluded, which includes
                // an empty input list.
                if (filtered.isNotEmpty())
                    peopleLogic?.unset(filtered)
            }
        }
    }

    override fun getValue(
        methodName: String,
        key: String,
        completionHandler: (PeopleParameter?) -> Unit
    ) {
        // Each failed check answers the handler with null, so a caller waiting on it still gets a
        // response.
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) {
                completionHandler(null)
                return@runIncoming
            }

            val validKey = PeopleValidatorRules.validateKey(methodName, key)

            if (validKey == null) {
                completionHandler(null)
                return@runIncoming
            }

            var endKey = validKey
            // Reserved lookup happens after key validation here, the reverse of the order used in
            // validateChanges.
            val reserved = PeopleReservedKeys.contains(validKey)
            if (reserved != null) {
                endKey = reserved.value
            }

            if (endKey != null) {
                peopleLogic?.getValue(endKey, completionHandler)
            }
        }
    }

    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {
            if (validateInitialization(methodName)) {
                peopleLogic?.clearUser()
            }
        }
    }

    // endregion
}
