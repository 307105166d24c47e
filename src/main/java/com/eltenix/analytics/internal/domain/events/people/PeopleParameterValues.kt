/*
 * Helpers that unwrap a PeopleParameter, or coerce it to a numeric wrapper returned as a new
 * instance.
 */
package com.eltenix.analytics.internal.domain.events.people

fun PeopleParameter.getValue(): Any? {
    // PeopleParameterEmpty gives null whatever its own value field holds.
    return when (this) {
        is PeopleParameterBoolean -> value
        is PeopleParameterDouble -> value
        is PeopleParameterLong -> value
        is PeopleParameterString -> value
        is PeopleParameterEmpty -> null
    }
}
fun PeopleParameter.toLong(): PeopleParameterLong {
    // A Double is truncated toward zero, so 3.9 gives 3 and -3.9 gives -3. Boolean, String and
    // Empty give 0.
    return when (this) {
        is PeopleParameterDouble -> {
            PeopleParameterLong(value.toLong())
        }
        is PeopleParameterLong -> {
            PeopleParameterLong(value)
        }
        else -> {
            PeopleParameterLong(0)
        }
    }
}

fun PeopleParameter.toDouble(): PeopleParameterDouble {
    // A Long widens to Double; every other type gives 0.0.
    return when (this) {
        is PeopleParameterDouble -> {
            PeopleParameterDouble(value)
        }
        is PeopleParameterLong -> {
            PeopleParameterDouble(value.toDouble())
        }
        else -> {
            PeopleParameterDouble(0.0)
        }
    }
}
