/*
 * Sends a push token, receipt and opening through the messaging proxy, then waits for them to
 * reach the stub without calling sendBufferedEvents.
 */
package com.eltenix.analytics.internal.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Push token, receipt and opening are sent at once, without sendBufferedEvents. */
class PushTest : CoreTestBase() {

    @Test
    fun pushEventsAreSentAtOnce() {
        core.messagingProxy.pushToken("token-1", true)
        core.messagingProxy.pushReceive(1000L, 42)
        core.messagingProxy.pushOpened(2000L, 42, "open")
        // Waits only until po arrives; pt and pr are expected to be there by then.
        assertTrue(eventually { sent("po").isNotEmpty() })

        assertEquals("token-1", sent("pt").single().getString("token"))
        assertEquals(42, sent("pr").single().getInt("pushId"))
        assertEquals("open", sent("po").single().getString("button"))
    }
}
