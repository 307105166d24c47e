/*
 * Tests ActivityService on a real database, with a clock the test controls through the lambda that
 * returns time, so session ids and lengths can be asserted exactly.
 */
package com.eltenix.analytics.internal.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityServiceTest {
    private val fixture = ServicesFixture()
    private var time = 1_000_000L
    /**
     * The session id is the clock value at the start that opened the session, as the asserts below
     * show.
     */
    private val activity = ActivityService(fixture.stateManager, fixture.repository("users")) { time }

    @Test
    fun stopGivesTheForegroundLengthInSeconds() {
        // Stopping before any start gives null instead of a length.
        assertNull(activity.stopActivity())
        assertTrue(activity.startActivity())
        assertEquals(1_000_000L, activity.getSessionId())
        // 90 500 ms in the foreground is reported as 90 seconds, so the length is cut down to
        // whole seconds.
        time += 90_500
        assertEquals(90L, activity.stopActivity())
        assertFalse(activity.isActive())
    }

    /** The default SDK config has a session timeout of 60 s. */
    @Test
    fun aStartWithinTheSessionTimeoutResumesTheSession() {
        activity.startActivity()
        time += 10_000
        activity.stopActivity()
        time += 30_000
        assertTrue(activity.isValidSession())
        // The start comes 30 s after the stop, within the timeout, so startActivity returns false
        // and the old id stays.
        assertFalse(activity.startActivity())
        assertEquals(1_000_000L, activity.getSessionId())

        activity.stopActivity()
        // 61 s after the stop is past the 60 s timeout, so the session is no longer valid, its id
        // reads as null, and the next start opens a session whose id is the current time.
        time += 61_000
        assertFalse(activity.isValidSession())
        assertNull(activity.getSessionId())
        assertTrue(activity.startActivity())
        assertEquals(time, activity.getSessionId())
    }
}
