/*
 * Translates between EventParam lists and the parts of an Android SQLite call. createSelection,
 * used together with toStringArray on the same list, yields a WHERE clause and its args for
 * queries. parseWhereParameter appends one condition and one arg per call to a builder and list
 * the caller owns, for the remover. getRecord goes the other way, reading the cursor's current row
 * column by column into typed parameters. The caller positions the cursor before getRecord and
 * passes parameters in the order their args must appear.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor

import com.eltenix.analytics.internal.storage.EventParam

internal class SqlCommand {
    companion object {
        /**
         * Creates selection string for query function
         */
        internal fun List<EventParam>.createSelection(): String? {
            // An empty list gives no selection rather than an empty string, which Android query
            // functions take as no WHERE clause, matching every row.
            if (isEmpty()) return null

            val selection = StringBuilder()
            forEach {
                // Builds "a = ? and b = ?" in list order, "a IS NULL" for a null value. The args
                // from toStringArray on the same list fill the placeholders in that order.
                if (selection.isNotEmpty()) selection.append(" and ")
                selection.append(it.name + if (it.value.isNull()) " IS NULL" else " = ?")
            }
            return selection.toString()
        }

        /**
         * Returns list of parameters that were getting from database with query request
         */
        internal fun getRecord(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            // Columns are read in the order given, so the result lines up with columns; each
            // ColumnType picks one of the private helpers below, which look the column up by name
            // on the cursor's current row.
            val record = mutableListOf<EventParam>()
            columns.forEach {
                when(it.columnType){
                    is ColumnTypeInt -> record.add(cursor.getInt(it.columnName))
                    is ColumnTypeLong -> record.add(cursor.getLong(it.columnName))
                    is ColumnTypeBoolean -> record.add(cursor.getBoolean(it.columnName))
                    is ColumnTypeDouble -> record.add(cursor.getDouble(it.columnName))
                    is ColumnTypeString -> record.add(cursor.getString(it.columnName))
                    is ColumnTypeIntOrNull -> record.add(cursor.getIntOrNull(it.columnName))
                    is ColumnTypeLongOrNull -> record.add(cursor.getLongOrNull(it.columnName))
                    is ColumnTypeDoubleOrNull -> record.add(cursor.getDoubleOrNull(it.columnName))
                    is ColumnTypeStringOrNull -> record.add(cursor.getStringOrNull(it.columnName))
                }
            }
            return record
        }

        /**
         * Constructs where parameter to document remover
         */
        internal fun parseWhereParameter(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            removerPattern: RemovePattern
        ) {
            // Every branch adds the " and " joiner only when the builder already has text, and
            // each call adds exactly one arg, so conditions and args stay in step across repeated
            // calls.
            when(val value = param.value){
                is SqlValue.Int -> addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.Long -> addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.Double -> addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.IntOrNull, is SqlValue.LongOrNull, is SqlValue.DoubleOrNull ->
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.Boolean -> {
                    // Booleans are matched as "1"/"0", the same integer form getBoolean reads
                    // back.
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    selectionBuilder.append(param.name + removerPattern.value)
                    selectionArgsList.add(if (value.aBoolean) "1" else "0")
                }
                is SqlValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    // The test looks at the whole built text: the first string parameter becomes
                    // "name LIKE ?" and any later string, once "LIKE" is present, uses
                    // removerPattern.value instead. With two strings a then b, the builder ends as
                    // "a LIKE ?" followed by " and b" plus the pattern text.
                    if (!selectionBuilder.contains("LIKE")) selectionBuilder.append(param.name + " LIKE ?")
                    else selectionBuilder.append(param.name + removerPattern.value)
                    // A StringOrNull holding null adds a null arg rather than an IS NULL
                    // condition.
                    selectionArgsList.add(value.string)
                }
                is SqlValue.String -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    if (!selectionBuilder.contains("LIKE")) selectionBuilder.append(param.name + " LIKE ?")
                    else selectionBuilder.append(param.name + removerPattern.value)
                    selectionArgsList.add(value.string)
                }
            }
        }

        /**
         * Only Int, Long and Double, nullable or not, reach this point. Their values are passed as
         * decimal text, so 5L becomes "5"; a null stays null.
         */
        private fun addNumber(item: EventParam, selection: StringBuilder, args: MutableList<String?>, removerPattern: RemovePattern){
            // Unlike createSelection, a null nullable number still gets removerPattern.value and a
            // null arg, not IS NULL.
            if (selection.isNotEmpty()) selection.append(" and ")
            selection.append(item.name + removerPattern.value)
            when(val value = item.value){
                is SqlValue.Int -> args.add(value.anInt.toString())
                is SqlValue.Long -> args.add(value.aLong.toString())
                is SqlValue.Double -> args.add(value.aDouble.toString())
                is SqlValue.IntOrNull -> args.add(value.anInt?.toString())
                is SqlValue.LongOrNull -> args.add(value.aLong?.toString())
                is SqlValue.DoubleOrNull -> args.add(value.aDouble?.toString())
                else -> {}
            }
        }

        /**
         * Inside each helper, getInt(index) and the like call Cursor's own index-based getters,
         * not these name-based overloads, since the argument is an Int.
         */
        private fun Cursor.getInt(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.Int(getInt(index)))
        }
        private fun Cursor.getIntOrNull(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            // isNull is checked first since the primitive getters cannot return null; a NULL
            // column becomes an OrNull wrapper holding null.
            return EventParam(columnName, SqlValue.IntOrNull(if (isNull(index)) null else getInt(index)))
        }
        private fun Cursor.getLong(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.Long(getLong(index)))
        }
        private fun Cursor.getLongOrNull(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.LongOrNull(if (isNull(index)) null else getLong(index)))
        }
        private fun Cursor.getDouble(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.Double(getDouble(index)))
        }
        private fun Cursor.getDoubleOrNull(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.DoubleOrNull(if (isNull(index)) null else getDouble(index)))
        }
        private fun Cursor.getString(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.String(getString(index)))
        }
        private fun Cursor.getStringOrNull(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            return EventParam(columnName, SqlValue.StringOrNull(if (isNull(index)) null else getString(index)))
        }
        private fun Cursor.getBoolean(columnName: String): EventParam {
            val index = getColumnIndex(columnName)
            // Only a stored 1 is true: 0, 2 and -1 all give false.
            val booleanValue = getInt(index) == 1
            return EventParam(columnName, SqlValue.Boolean(booleanValue))
        }

    }
}
