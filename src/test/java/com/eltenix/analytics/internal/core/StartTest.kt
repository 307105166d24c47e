package com.eltenix.analytics.internal.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start sends the device info and the session start and tells the app it is ready. */
class StartTest : CoreTestBase() {

    @Test
    fun startSendsDeviceInfoAndSessionStartAndCallsBack() {
        var initialized = false
        core.analyticsObserver.setInitializationCallBack { initialized = true }
        drain()
        assertTrue(initialized)
        assertEquals(1, sent("di").size)
        assertEquals(1, sent("ss").size)
        assertTrue(backend.reports.all { it.appId == "stub-app-key" && it.headers["DeviceId"]!!.isNotEmpty() })
    }
}
