/*
 * Test doubles for the A/B test services. ListRepository keeps its rows in a mutable list and
 * returns that same list from getAll, so whatever a service changes on the returned models is
 * visible to the test. OneUserState is a fixed state with project 1, user 1 and device id device;
 * getAppData throws.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.AppData
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/** A table kept in a list; models are changed in place, as with the repository cache. */
internal class ListRepository(vararg rows: DbModel) : IRepository {
    val rows = rows.toMutableList()

    /**
     * Ignores the where values and the pattern and removes the given models by equality. It
     * returns the size of the list passed in.
     */
    override fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: RemovePattern): Int? {
        rows.removeAll(dbModels)
        return dbModels.size
    }

    override fun deleteAll() = rows.clear()
    /**
     * Ignores the select parameters and returns the backing list itself.
     */
    override fun getAll(selectParameter: List<SelectParameter>): List<DbModel> = rows

    override fun insert(dbModel: DbModel) {
        // Ids are the row count plus 100, so the first insert into an empty table gets 100 and the
        // next gets 101.
        dbModel.idKey = rows.size + 100L
        rows.add(dbModel)
    }

    /**
     * Stores nothing and reports one updated row, so stored models change only through their
     * shared instances.
     */
    override fun update(searches: List<EventParam>, data: DbModel): Int? = 1
}

/** Project 1 with its user 1. */
internal class OneUserState : IStateManager {
    override val appKey = "app"
    override fun getActiveProject() = Project(idKey = 1, applicationKey = appKey)
    override fun getActiveUser() = User(idKey = 1, projectId = 1, level = 2, userId = "u1")
    override fun getAppData(): AppData = throw UnsupportedOperationException()
    override fun getDeviceIdentifiers() = DeviceIdentifiers(projectId = 1, deviceIdentifier = "device")
    override fun getIdentifiers() = Identifiers("device")
}
