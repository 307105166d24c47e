package com.eltenix.analytics.internal.storage.sqlite

/**
 * How where params pick rows to delete; value is the comparison SqlCommand appends to a column
 * (the first string param is matched with LIKE either way). JEST_ONE removes the rows that match,
 * EXCEPT_ONE the rows that do not.
 */
internal enum class RemovePattern(val value: String) {
    JEST_ONE(" = ?"),
    EXCEPT_ONE(" != ?")
}
