package com.eltenix.analytics.internal.storage.sqlite

/**
 * Describes structure of parameter to select request
 */
data class SelectParameter(
    /**
     *  Name of record column
     */
    val columnName: String,
    /**
     *  Describes the type of data that is in this column
     */
    val columnType: ColumnType
)
