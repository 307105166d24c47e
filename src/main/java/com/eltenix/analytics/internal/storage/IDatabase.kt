package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords

/**
 * Row access to the SDK tables. Where lists in select and update are joined with "and".
 */
internal interface IDatabase {
    /**
     * Reads the given columns of every row matching all whereValues (all rows for an empty list).
     */
    fun select(
        tableName: String,
        columns: List<SelectParameter>,
        whereValues: List<EventParam>
    ): List<SelectRecords>

    /**
     * Returns the new row's _id, or -1 when the insert failed.
     */
    fun insert(tableName: String, values: List<EventParam>): Long

    /**
     * Returns the number of rows changed.
     */
    fun update(tableName: String, whereValues: List<EventParam>, values: List<EventParam>): Int

    /**
     * JEST_ONE deletes, for each where param on its own, the rows it matches; EXCEPT_ONE deletes, in
     * one go, the rows that differ from every param but the first string one, which is matched with
     * LIKE either way. An empty list deletes every row. Returns the rows deleted.
     */
    fun delete(tableName: String, whereValues: List<EventParam>, removerPattern: RemovePattern): Int
}
