/*
 * Lists condition types, each with a lowercase string form, and looks a type up from a string.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class ConditionsType(val value: String) {
    BACKEND("backend"), LOCAL("local");

    companion object {
        fun getConditionType(key: String): ConditionsType? {
            ConditionsType.values().forEach {
                // The match ignores case, so "Backend" gives BACKEND, and an unknown key falls
                // through to null.
                if (it.value.equals(key, true)) return it
            }
            return null
        }
    }
}
