package com.eltenix.analytics.internal.storage.sqlite

/** Column read with Cursor.getInt into SqlValue.Int. */
internal object ColumnTypeInt : ColumnType()
/** Column read with Cursor.getLong into SqlValue.Long. */
internal object ColumnTypeLong : ColumnType()
/** Integer column read as 1 = true into SqlValue.Boolean. */
internal object ColumnTypeBoolean : ColumnType()
internal object ColumnTypeDouble : ColumnType()
internal object ColumnTypeString : ColumnType()
/** The OrNull forms keep a NULL cell as null. */
internal object ColumnTypeIntOrNull : ColumnType()
internal object ColumnTypeLongOrNull : ColumnType()
internal object ColumnTypeDoubleOrNull : ColumnType()
internal object ColumnTypeStringOrNull : ColumnType()
