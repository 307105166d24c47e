/*
 * Maps each comparison operator to its text form.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal enum class AbTestsConditions(val value: String) {
    IN("IN"),
    NOT_IN("NOT IN"),
    LESS("<"),
    MORE(">"),
    EQUALS("=="),
    NOT_EQUALS("!="),
    MORE_OR_EQUAL(">="),
    LESS_OR_EQUAL("<="),
    BOOLEAN("boolean");

    companion object {
        /**
         * Returns the first constant, in declaration order, whose value contains key as a
         * substring: "<" gives LESS, and "IN" gives IN, never NOT_IN.
         */
        fun contains(key: String): AbTestsConditions? {
            enumValues<AbTestsConditions>().forEach {
                if (it.value.contains(key)) return it
            }
            return null
        }
    }
}
