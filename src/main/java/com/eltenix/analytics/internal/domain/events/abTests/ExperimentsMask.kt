/*
 * Associates an experiment id with a mutable list of event keys, empty by default.
 */
package com.eltenix.analytics.internal.domain.events.abTests

class ExperimentsMask(val experimentId: Long, val maskEventKeys: MutableList<String> = mutableListOf())
