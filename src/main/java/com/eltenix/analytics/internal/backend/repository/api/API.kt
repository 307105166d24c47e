package com.eltenix.analytics.internal.backend.repository.api

/**
 * Test addresses set through setProxyUrl/setCustomUrl. A non-empty TEST_PROXY_URL replaces the
 * default https://statgw.eltenix.com, and TEST_CUSTOM_URL is appended to the base.
 */
internal object API {
    @JvmField
    var TEST_PROXY_URL = ""

    @JvmField
    var TEST_CUSTOM_URL = ""
}
