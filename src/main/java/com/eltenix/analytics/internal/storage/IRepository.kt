package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * The rows of one table as DbModel objects.
 */
internal interface IRepository {
    fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: RemovePattern): Int?

    fun deleteAll()

    fun getAll(selectParameter: List<SelectParameter>): List<DbModel>

    /**
     * Stores the model and sets its idKey to the new row id.
     */
    fun insert(dbModel: DbModel)

    /**
     * Writes the model's columns to the rows matching searches.
     */
    fun update(searches: List<EventParam>, data: DbModel): Int?
}
