/*
 * Marks a property with no value, written as JSON null and read back from it.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterEmpty(var value: Any? = null): PeopleParameter()
