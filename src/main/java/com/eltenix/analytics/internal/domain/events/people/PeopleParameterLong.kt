/*
 * Wraps a mutable Long value as a PeopleParameter variant.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterLong(var value: Long): PeopleParameter()
