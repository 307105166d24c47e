package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * A row of one SDK table. idKey is its _id (-1 before insert); toList gives the other columns.
 */
abstract class DbModel {
    abstract var idKey: Long

    /**
     * The stored columns without _id, in the names of the table.
     */
    abstract fun toList(): List<EventParam>

    /**
     * Copies the params whose names are columns of this model into its fields.
     */
    abstract fun updateData(eventParams: List<EventParam>)

    /**
     * The columns, _id included, to read this model back with.
     */
    abstract fun getModelColumnsTypes(): List<SelectParameter>

    /**
     * Takes the _id given to the row on insert.
     */
    fun updateKey(id: Long) {
        idKey = id
    }
}
