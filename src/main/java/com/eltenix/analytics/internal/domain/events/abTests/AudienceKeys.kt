/*
 * Enumerates audience condition keys with their string values. Lookup ignores case, and an
 * unmatched key yields null.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class AudienceKeys(val value: String) {
    DI("di"),
    BACKEND("backend"),
    PL("pl");

    companion object {
        fun getConditionType(key: String): AudienceKeys? {
            AudienceKeys.values().forEach {
                if (it.value.equals(key, true)) return it
            }

            return null
        }
    }
}
