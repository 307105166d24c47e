package com.eltenix.analytics.internal.core

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The session the start opened runs while an activity is in the foreground and ends on background. */
class SessionTest : CoreTestBase() {

    @Test
    fun foregroundKeepsTheSessionAndBackgroundSendsItsLength() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        drain()
        Thread.sleep(1100) // lengths are whole seconds
        activity.pause().stop()
        drain()

        val session = sent("ss").single().getLong("sessionId")
        sent("ue").single().let {
            assertEquals(session, it.getLong("sessionId"))
            assertTrue(it.getLong("length") >= 1)
        }
        // Back within the session timeout of the SDK config: the same session goes on.
        Robolectric.buildActivity(Activity::class.java).setup()
        core.analyticsProxy.customEvent("back", mapOf())
        send()
        assertEquals(1, sent("ss").size)
        assertEquals(session, sent("ce").single().getLong("sessionId"))
    }
}
