/*
 * Holds a true or false people property, written as a JSON boolean.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterBoolean(var value: Boolean) : PeopleParameter()
