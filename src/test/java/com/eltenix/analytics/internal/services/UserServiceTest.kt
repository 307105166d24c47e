/*
 * Tests UserService over the shared fixture. It covers tutorial marks kept per user and switching
 * the active user by id, where an empty id returns to the default user whose id is the device
 * identifier. It also covers removing inactive users together with their tutorial marks.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserServiceTest {
    private val fixture = ServicesFixture()
    private val users = fixture.userService()

    private fun tutorialMarks() =
        fixture.repository("tutorialMarkEntry").getAll(TutorialMark.getColumnsTypes()) as List<TutorialMark>

    @Test
    fun aTutorialStepIsMarkedOncePerUser() {
        assertFalse(users.isTutorialStepMarked(3))
        // Marking the same step twice stores only one row.
        users.markTutorialStep(3)
        users.markTutorialStep(3)
        assertTrue(users.isTutorialStepMarked(3))
        assertEquals(1, tutorialMarks().size)

        users.activateUser("bob")
        // The new user has no marks of its own, so step 3 counts as unmarked for it.
        assertFalse(users.isTutorialStepMarked(3))
    }

    @Test
    fun usersAreCreatedOnceAndTheDefaultUserIsTheDeviceId() {
        val news = mutableListOf<Boolean>()
        // The callback gets true only when an activation created a user. That is bob the first
        // time; the return to the default user and the second bob both give false.
        users.setUserIsChanged { news.add(it) }
        val deviceId = fixture.stateManager.getDeviceIdentifiers().deviceIdentifier
        assertTrue(users.isDefaultUser())
        assertEquals(deviceId, users.getActiveUserId())

        users.activateUser("bob")
        // An empty id switches back to the default user.
        users.activateUser("")
        users.activateUser("bob")
        assertEquals(listOf(true, false, false), news)
        assertEquals("bob", users.getActiveUserId())
        assertEquals(setOf(deviceId, "bob"), users.getAllUsers().map { it.userId }.toSet())
    }

    @Test
    fun removingInactiveUsersDropsTheirRowsAndTutorialMarks() {
        val removedIds = mutableListOf<Long>()
        // Collects the idKey values passed on for deletion.
        users.setUsersIdsForDelete { removedIds.addAll(it) }
        users.activateUser("bob")
        users.markTutorialStep(1)
        val bob = fixture.stateManager.getActiveUser()
        users.activateUser("")
        users.markTutorialStep(2)

        // Once the default user is active again, bob is the only inactive user.
        assertEquals(listOf(bob), users.getInactiveUsers())
        users.removeInactiveUsersData(users.getInactiveUsers())

        // Only the default user is left, with step 2 as its only mark; bob's step 1 is gone.
        assertEquals(listOf(true), users.getAllUsers().map { it.isDefaultUser })
        assertEquals(listOf(2), tutorialMarks().map { it.step })
        assertEquals(listOf(bob.idKey), removedIds)
    }
}
