/*
 * Holds a floating-point people property; fromJson maps JSON decimals here.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterDouble(var value: Double): PeopleParameter()
