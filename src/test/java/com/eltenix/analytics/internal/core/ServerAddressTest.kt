package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The set addresses are read back and used; the SDK version and the obfuscated account id answer. */
class ServerAddressTest : CoreTestBase() {

    @Test
    fun addressesAndSdkFacts() {
        val answers = mutableListOf<String>()
        core.analyticsProxy.getProxyUrl { answers += it }
        core.analyticsProxy.setCustomUrl("/custom")
        core.analyticsProxy.getCustomUrl { answers += it }
        core.analyticsProxy.setCustomUrl("")
        core.analyticsProxy.getSDKVersion { answers += it }
        core.analyticsProxy.getObfuscatedAccountId { answers += it }
        drain()

        assertEquals(listOf(backend.url, "/custom", SdkConstraints.sdkVersion), answers.take(3))
        assertTrue(answers[3].matches(Regex("[0-9a-f]{64}")))
        // The start's requests reached the given address.
        assertTrue(sent("di").isNotEmpty())
    }
}
