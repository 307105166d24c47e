package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

private fun idOf(row: DbModel) = EventParam("_id", SqlValue.Long(row.idKey))

/**
 * Writes the row's columns to the stored row of its _id.
 */
internal fun IRepository.updateRow(row: DbModel) {
    update(listOf(idOf(row)), row)
}

/**
 * Deletes the given rows by their _id. An empty list deletes nothing (an empty where list would
 * delete the whole table).
 */
internal fun IRepository.deleteRows(rows: List<DbModel>) {
    if (rows.isEmpty()) return
    delete(rows, rows.map { idOf(it) }, RemovePattern.JEST_ONE)
}
