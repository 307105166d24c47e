/*
 * Exercises Repository against a real SQLiteDatabaseStorage under Robolectric, across four tables:
 * users, tutorial marks, projects and sdk tools. Each test writes models through one repository
 * and reads the rows back through a freshly built one, then compares them with the original
 * objects. The tests cover inserts, updates keyed by "_id", both delete patterns, a delete
 * filtered on a nullable number, deleteAll and JSON-stored columns.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SQLiteDatabaseStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * A new database storage is opened before every test.
     */
    private lateinit var database: IDatabase

    @Before
    fun open() {
        database = SQLiteDatabaseStorage(RuntimeEnvironment.getApplication())
    }

    /** A fresh Repository has no cache, so it reads the table itself. */
    private fun users() = Repository("users", database).getAll(User.getColumnsTypes()) as List<User>

    /**
     * Builds the "_id" filter from the model's idKey, so updates and deletes touch only that
     * model's row.
     */
    private fun id(model: com.eltenix.analytics.internal.domain.DbModel) = EventParam("_id", SqlValue.Long(model.idKey))

    @Test
    fun rowsAreStoredReadBackUpdatedAndDeleted() {
        val repository = Repository("users", database)
        val anonymous = User(projectId = 1, isDefaultUser = true)
        val named = User(projectId = 1, userId = "alice", sessionId = 7, lastForegroundTime = 100)
        repository.insert(anonymous)
        repository.insert(named)
        // Rows come back in insertion order and compare equal to the models that were inserted.
        assertEquals(listOf(anonymous, named), users())

        named.level = 3
        named.previousUserId = "bob"
        // The update is keyed by the named user's "_id", so the anonymous row keeps its values.
        repository.update(listOf(id(named)), named)
        assertEquals(3, users().first { it.userId == "alice" }.level)
        assertEquals("bob", users().first { it.userId == "alice" }.previousUserId)

        // JEST_ONE removes only the row given by the filter.
        repository.delete(listOf(anonymous), listOf(id(anonymous)), RemovePattern.JEST_ONE)
        assertEquals(listOf(named), users())
        // The repository that did the writes also returns just the remaining row from its own
        // getAll.
        assertEquals(listOf(named), repository.getAll(User.getColumnsTypes()))
    }

    @Test
    fun tutorialMarksRoundTripAndDeleteByPattern() {
        val repository = Repository("tutorialMarkEntry", database)
        val marks = (1..3).map { TutorialMark(userId = 5, step = it) }
        marks.forEach { repository.insert(it) }
        // A lambda, so every call builds a new repository and reads the table as it is at that
        // moment.
        val read = { (Repository("tutorialMarkEntry", database).getAll(TutorialMark.getColumnsTypes()) as List<TutorialMark>).map { it.idKey to it.step } }
        assertEquals(marks.map { it.idKey to it.step }, read())

        // EXCEPT_ONE keeps only the given row; JEST_ONE removes each given row.
        repository.delete(listOf(marks[1]), listOf(id(marks[1])), RemovePattern.EXCEPT_ONE)
        assertEquals(listOf(marks[1].idKey to 2), read())
        repository.insert(TutorialMark(userId = 5, step = 4))
        // deleteAll clears every row, including the one inserted after the EXCEPT_ONE delete.
        repository.deleteAll()
        assertEquals(emptyList<Pair<Long, Int>>(), read())
    }

    @Test
    fun aNullableNumberNarrowsADelete() {
        val repository = Repository("projects", database)
        val first = Project(applicationKey = "a", activeUserId = 1)
        repository.insert(first)
        repository.insert(Project(applicationKey = "b", activeUserId = 2))
        // The filter is the nullable activeUserId column, not "_id"; only project "a" has the
        // value 1, so "b" is the only row left.
        repository.delete(listOf(first), listOf(EventParam("activeUserId", SqlValue.LongOrNull(1))), RemovePattern.JEST_ONE)
        val read = Repository("projects", database).getAll(Project.getColumnsTypes()) as List<Project>
        assertEquals(listOf("b"), read.map { it.applicationKey })
    }

    @Test
    fun jsonColumnsRoundTrip() {
        val repository = Repository("sdkTools", database)
        val tools = SdkTools()
        // The test expects the key for id "1" to be "project_1", since removing that key later
        // leaves only "other".
        tools.setMetadataByKey(tools.getProjectKeyById("1"), "5,7")
        repository.insert(tools)
        tools.removeMetadataByKey("project_1")
        tools.setMetadataByKey("other", "x")
        // The update rewrites the whole metadata column, so the removed key is gone after the read
        // as well.
        repository.update(listOf(id(tools)), tools)
        val read = Repository("sdkTools", database).getAll(SdkTools.getColumnsTypes()).single() as SdkTools
        assertEquals(mapOf("other" to "x"), read.metadata)
    }
}
