/*
 * Follows the remote config set up at start. Its remote parameters reach the listener and the
 * config. A matching custom event then joins the device to an experiment, which overrides
 * greeting. resetConfig brings back the remote value, and resetActiveConfigData removes every
 * remote value.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeKey
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.AbTest
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Remote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Remote parameters reach the listener and the config; a matching event joins experiment 8
 * until resetConfig leaves it; resetActiveConfigData drops the remote values. */
class RemoteConfigTest : CoreTestBase() {

    /**
     * Every key from every update the listener received, in arrival order.
     */
    private fun told() = configUpdates.flatMap { it.keys }

    @Test
    fun remoteParametersThenExperimentOnMatchingEvent() {
        // The start's remote config arrives on another thread, so the test waits for it.
        assertTrue(eventually { told().isNotEmpty() })
        assertEquals(setOf(DTDRemoteConfigChangeKey("greeting", Remote), DTDRemoteConfigChangeKey("coins", Remote)), told().toSet())
        val params = core.abTestProxy.config.params
        assertEquals("hello" to Remote, params["greeting"]!!.let { it.value to it.source })
        // coins is read as Number and converted, so any numeric type passes.
        assertEquals(100, (params["coins"]!!.value as Number).toInt())

        configUpdates.clear()
        // level_done matches the experiment's condition, so only greeting changes, to an AbTest
        // value.
        core.analyticsProxy.customEvent("level_done", emptyMap())
        assertTrue(eventually { told().isNotEmpty() })
        assertEquals(listOf(DTDRemoteConfigChangeKey("greeting", AbTest)), told())
        val greeting = core.abTestProxy.config.params["greeting"]!!
        assertTrue(greeting.value in setOf("hey", "welcome") && greeting.source == AbTest)
        // The matching event is still sent once as a ce event.
        assertEquals(1, sent("ce").size)

        // resetConfig leaves the experiment, and greeting returns to its remote value.
        core.abTestProxy.resetConfig()
        drain()
        assertEquals("hello" to Remote, core.abTestProxy.config.params["greeting"]!!.let { it.value to it.source })

        core.abTestProxy.resetActiveConfigData()
        drain()
        // After resetActiveConfigData, no parameter is left with the Remote source.
        assertTrue(core.abTestProxy.config.params.values.none { it.source == Remote })
    }
}
