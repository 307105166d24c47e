package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One column of a row: its name and typed value. Models patch `value` in place in updateData.
 */
data class EventParam(
    val name: String,
    var value: SqlValue
)

/**
 * Returns the first param with this name, or null when there is none.
 */
fun List<EventParam>.containsName(name: String): EventParam? = find { it.name == name }
