/*
 * Mirrors one database table in an in-memory model list. Reads fill the list only while it is
 * empty, and each write changes both the list and the table.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

internal open class Repository(val tableName: String, val database: IDatabase) : IRepository {
    /**
     * An empty list counts as not loaded, so getAll and insert query the database whenever it
     * holds nothing.
     */
    internal var cache: ArrayList<DbModel> = arrayListOf()

    override fun delete(
        dbModels: List<DbModel>,
        whereValues: List<EventParam>,
        removerPattern: RemovePattern
    ): Int? {
        // With EXCEPT_ONE, each model narrows the cache to entries sharing its idKey; otherwise
        // only the first matching entry per model is removed.
        if (removerPattern == RemovePattern.EXCEPT_ONE) {
            dbModels.forEach {
                val newCache =
                    cache.filter { cached -> cached.idKey == it.idKey }
                cache.clear()
                cache.addAll(newCache)
            }
        } else {
            dbModels.forEach {
                cache.toList().firstOrNull { cached -> cached.idKey == it.idKey }
                    ?.let { dbModel -> cache.remove(dbModel) }
            }
        }
        // The database delete runs whatever the cache held, and its count is returned.
        return database.delete(
            tableName,
            whereValues,
            removerPattern
        )
    }

    override fun deleteAll() {
        cache.clear()
        database.delete(
            tableName,
            listOf(),
            RemovePattern.JEST_ONE
        )
    }

    override fun getAll(selectParameter: List<SelectParameter>): List<DbModel> {
        // Builds the model matching this repository's table from each stored record.
        if (cache.size == 0) database.select(
            tableName,
            selectParameter,
            listOf()
        ).forEach {
            // SelectRecords.modelCast builds the model of this table; an unknown table name throws
            // once the select returns a row, so with no rows it yields an empty list.
            cache.add(it.modelCast(tableName))
        }
        return cache
    }

    override fun insert(dbModel: DbModel) {
        if (cache.size == 0) {
            // Loads existing rows first, since appending to an empty cache would make later getAll
            // calls skip the database.
            getAll((dbModel.getModelColumnsTypes()))
        }
        dbModel.updateKey(database.insert(tableName, dbModel.toList()))
        cache.add(dbModel)
    }

    override fun update(searches: List<EventParam>, data: DbModel): Int? {
        val updatedRows = database.update(tableName, searches, data.toList())
        val index = cache.indexOf(data)
        // The table is updated before this check, yet -1 is returned when data is not found in the
        // cache.
        return if (index != -1) {
            data.updateData(data.toList())
            cache[index] = data
            updatedRows
        } else {
            -1
        }
    }
}
