/*
 * Validates user profile writes and reads and passes them to the PeopleOperations held in api.
 * Each enqueue method runs its work inside QueueManager.runIncoming. Reserved keys are matched
 * case-insensitively and rewritten to their canonical value before validation. Input that fails a
 * check is dropped. When api is null, sets and reads do nothing and increment logs an error.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

class PeopleTracker {

    var api: PeopleOperations? = null

    /**
     * Sets the key exactly as given, with no reserved-key lookup; methodName is passed to
     * validation.
     */
    fun enqueueParameter(
        methodName: String,
        key: String,
        value: PeopleParameter
    ) {
        QueueManager.runIncoming {
            // A null validation result means the pair was rejected, so nothing reaches the api.
            PeopleValidatorRules.validateSet(methodName, key, value)?.let {
                api?.setValue(it.key, it.peopleParameter)
            }
        }
    }

    fun enqueueSet(key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            var resolvedKey = key
            // Reserved keys are matched case-insensitively and replaced by their canonical spelling
            PeopleReservedKeys.values().find { it.value.equals(key, true) }?.let { reserved ->
                resolvedKey = reserved.value
                // A reserved key with a value of the wrong type ends the whole set; it is not
                // retried under the raw key.
                if (!PeopleValidatorRules.validateReservedValueType(reserved, value)) {
                    return@runIncoming
                }
            }

            // Validation sees the canonical spelling, so if a reserved value were "name", an input
            // of "NAME" would be validated and stored as "name".
            PeopleValidatorRules.validateSet("set", resolvedKey, value)?.let {
                api?.setValue(it.key, it.peopleParameter)
            }
        }
    }

    fun enqueueGetValue(
        methodName: String,
        key: String,
        completionHandler: (PeopleParameter?) -> Unit
    ) {
        QueueManager.runIncoming {
            val resolvedKey = PeopleReservedKeys.values()
                .find { it.value.equals(key, true) }?.value ?: key
            val validKey = PeopleValidatorRules.validateKey("getValue", resolvedKey)
            if (validKey != null) {
                api?.getValue(validKey, completionHandler)
            } else {
                // An invalid key still answers the caller with null, but a null api leaves the
                // handler uncalled.
                completionHandler(null)
            }
        }
    }

    fun enqueueIncrement(key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            // Increment is the one method in this class that checks initialization inside its
            // queued block, so a missing api is logged rather than silently skipped.
            if (!checkInitialized(this@PeopleTracker, "increment")) {
                return@runIncoming
            }
            var resolvedKey = key
            var result: PeopleValidatorRules.ValidPeopleParameter? = null

            PeopleReservedKeys.values().find { it.value.equals(key, true) }?.let { reserved ->
                resolvedKey = reserved.value
                if (!PeopleValidatorRules.validateReservedValueType(reserved, value)) {
                    return@runIncoming
                }
            }

            val validParameter = PeopleValidatorRules.validateSet(
                "increment",
                resolvedKey,
                value
            )
            // validateSet has already run, but its result is kept only when Validator.isExcluded
            // returns false for "pe" and the resolved key.
            if (!Validator.isExcluded("pe", resolvedKey)) {
                result = validParameter
            }

            result?.let {
                api?.increment(it.key, it.peopleParameter)
            }
        }
    }

    companion object {

        /**
         * Returns whether tracker.api is set and logs an error naming methodName when it is not.
         * ClearUserAction and UnsetAction use this check too.
         */
        fun checkInitialized(tracker: PeopleTracker, methodName: String): Boolean {
            return if (tracker.api == null) {
                Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
                false
            } else {
                true
            }
        }
    }
}
