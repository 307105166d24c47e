/*
 * Runs the IDatabase operations on SQLite through the readable or writable database of one
 * SQLiteBase helper. A where list becomes a selection string from createSelection and a matching
 * args array from toStringArray. Each cursor row becomes a SelectRecords via SqlCommand.getRecord,
 * using the requested column types.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import android.content.Context

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IDatabase
import com.eltenix.analytics.internal.storage.sqlite.SqlCommand.Companion.createSelection

/**
 * IDatabase over the SDK's SQLite file, created and upgraded by SQLiteBase.
 */
internal class SQLiteDatabaseStorage(context: Context) : IDatabase {
    private val base = SQLiteBase(context, SQLiteContracts)

    override fun select(
        tableName: String,
        columns: List<SelectParameter>,
        whereValues: List<EventParam>
    ): List<SelectRecords> {
        val records = mutableListOf<SelectRecords>()
        // use closes the cursor even when reading a row throws.
        base.readableDatabase.query(
            tableName,
            columns.map { it.columnName }.toTypedArray(),
            whereValues.createSelection(),
            whereValues.toStringArray(),
            null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                records.add(SelectRecords(SqlCommand.getRecord(cursor, columns)))
            }
        }
        return records
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing.
     */
    override fun insert(tableName: String, values: List<EventParam>): Long =
        base.writableDatabase.insert(tableName, null, ContentValues().addValues(values))

    override fun update(tableName: String, whereValues: List<EventParam>, values: List<EventParam>): Int =
        base.writableDatabase.update(
            tableName,
            ContentValues().addValues(values),
            whereValues.createSelection(),
            whereValues.toStringArray()
        )

    override fun delete(tableName: String, whereValues: List<EventParam>, removerPattern: RemovePattern): Int {
        // A null selection makes SQLite delete every row, and the count of deleted rows is
        // returned, whatever the pattern.
        if (whereValues.isEmpty()) return base.writableDatabase.delete(tableName, null, null)
        // JEST_ONE: one delete per param; EXCEPT_ONE: one delete with every param.
        val groups = if (removerPattern == RemovePattern.JEST_ONE) whereValues.map { listOf(it) } else listOf(whereValues)
        // Counts add up over the separate deletes. With JEST_ONE and params a and b, rows matching
        // a go first, then rows matching b among those left, so no row is counted twice.
        return groups.sumOf { params ->
            val selection = StringBuilder()
            val args = mutableListOf<String?>()
            params.forEach { SqlCommand.parseWhereParameter(it, selection, args, removerPattern) }
            base.writableDatabase.delete(tableName, selection.toString(), args.toTypedArray())
        }
    }
}
