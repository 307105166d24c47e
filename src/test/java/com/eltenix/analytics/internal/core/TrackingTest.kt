/*
 * Checks that an opt-out reaches the backend as one ts event with trackingAllowed false and that
 * events tracked while it is off add no reports at all. After tracking is enabled again, ts true
 * is sent and later events get through.
 */
package com.eltenix.analytics.internal.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** An opt-out is sent as `ts` and silences the SDK until tracking is enabled again. */
class TrackingTest : CoreTestBase() {

    @Test
    fun optOutSendsStatusAndNothingMoreUntilEnabled() {
        val a = core.analyticsProxy
        var available = true
        a.setTrackingAvailability(false)
        a.getTrackingAvailability { available = it }
        send()
        assertEquals(false, available)
        assertEquals(listOf(false), sent("ts").map { it.getBoolean("trackingAllowed") })
        // Counts the reports after the opt-out is flushed, so any report caused by the two calls
        // made while off shows up as a difference.
        val reports = backend.reports.size
        a.customEvent("while_off", mapOf())
        a.levelUp(2, mapOf())
        send()
        assertEquals(reports, backend.reports.size)

        a.setTrackingAvailability(true)
        a.customEvent("while_on", mapOf())
        send()
        assertEquals(listOf(false, true), sent("ts").map { it.getBoolean("trackingAllowed") })
        assertEquals(listOf("while_on"), sent("ce").map { it.getString("name") })
    }
}
