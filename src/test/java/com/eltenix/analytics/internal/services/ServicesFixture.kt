/*
 * Builds real SQLite-backed storage for Robolectric tests and hands out one Repository per table
 * name from a cache, so services built on the same table share one instance. The StateManager is
 * built from those cached repositories with app key app. userService builds a UserService over the
 * same repositories.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.sqlite.SQLiteDatabaseStorage
import org.robolectric.RuntimeEnvironment

/** A fresh database with the project of app key "app" and its default user. */
internal class ServicesFixture {
    private val context = RuntimeEnvironment.getApplication()
    private val database = SQLiteDatabaseStorage(context)
    private val platform = RepositoryDI(context)
    /**
     * Declared before stateManager, whose initializer already calls repository. Declared below it,
     * the map would still be uninitialized at that call.
     */
    private val repositories = mutableMapOf<String, Repository>()

    /** One repository per table, as ServicesFactory shares them. */
    fun repository(table: String) = repositories.getOrPut(table) { Repository(table, database) }

    val stateManager = StateManager(
        "app", repository("projects"), repository("users"), repository("deviceIdentifiers"),
        repository("elteNixUuid"), platform.applicationRepository, platform.deviceRepository
    )

    fun userService() = UserService(
        stateManager, repository("projects"), repository("users"), repository("deviceIdentifiers"),
        repository("tutorialMarkEntry")
    )
}
