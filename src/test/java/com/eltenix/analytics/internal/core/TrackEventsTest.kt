/*
 * Drives the proxy of a started core through each kind of event, flushes with send(), then reads
 * what the stub backend received, grouped by event code through sent(). The SDK config from the
 * backend must be in place before tracking starts, because the exclusion checked here depends on
 * it.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each tracked event reaches the backend under its code; an excluded or empty-named one does not. */
class TrackEventsTest : CoreTestBase() {

    @Test
    fun trackedEventsAreSentUnderTheirCodes() {
        // Waits until Validator reports excluded_event as excluded for ce, so the exclusion is
        // already in force when the events below are tracked.
        assertTrue(eventually { Validator.isExcluded("ce", "excluded_event") }) // the backend's SDK config
        val a = core.analyticsProxy
        a.customEvent("quest_done", mapOf("score" to 5))
        a.customEvent("excluded_event", mapOf())
        a.customEvent("", mapOf())
        a.startProgressionEvent("dungeon", DTDStartProgressionEventParameters(2, "map"))
        a.finishProgressionEvent("dungeon", DTDFinishProgressionEventParameters(duration = 30, earned = mutableMapOf("gold" to 5L)))
        a.tutorial(1)
        a.socialNetworkConnect("vk")
        a.socialNetworkPost("vk", "win")
        a.adImpression("admob", 0.5, "menu", "banner")
        a.referrer(mapOf(DTDReferralProperty.Source to "ads"))
        send()

        // Only quest_done is expected under ce: the excluded name and the empty name must both be
        // dropped.
        assertEquals(listOf("quest_done"), sent("ce").map { it.getString("name") })
        assertEquals(5, sent("ce")[0].getJSONObject("parameters").getInt("score"))
        // The start and finish of the dungeon progression arrive as a single pe event. Duration
        // sits under parameters, while earned is its own object.
        sent("pe").single().let {
            assertEquals("dungeon", it.getString("name"))
            assertEquals(30, it.getJSONObject("parameters").getInt("duration"))
            assertEquals(5, it.getJSONObject("earned").getInt("gold"))
        }
        assertEquals(1, sent("tr").single().getInt("step"))
        assertEquals("vk", sent("sc").single().getString("socialNetwork"))
        assertEquals("win", sent("sp").single().getString("reason"))
        // The ad impression goes out under adrv, with the network under ad_network.
        assertEquals("admob", sent("adrv").single().getString("ad_network"))
        assertEquals("ads", sent("rf").single().getString("source"))
    }
}
