/*
 * Sealed base for typed people property values that are serialized to JSON.
 */
package com.eltenix.analytics.internal.domain.events.people

sealed class PeopleParameter()
