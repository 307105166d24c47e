/*
 * Checks identity: the backend id reaches the identifiers listener and the report headers, the
 * default user takes the device id, and a switch to alice then a rename to bob show up in the
 * users data and in the UserId and PreviousUserId headers.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backend id told to the identifiers listener, the device id, and a user switch and rename. */
class IdentityTest : CoreTestBase() {

    @Test
    fun backendIdIsDeliveredAndUsersSwitchAndRename() {
        val a = core.analyticsProxy
        var eltenixId = 0L
        // The listener is registered before waiting, since the id arrives on another thread and
        // eventually drains until it does.
        core.analyticsObserver.addIdentifiersListener(object : DTDIdentifiersListener {
            override fun didReceiveEltenixId(id: Long) { eltenixId = id }
        })
        var deviceId = ""
        var userId = ""
        a.getDeviceId { deviceId = it }
        a.getUserId { userId = it }
        assertTrue(eventually { eltenixId != 0L })
        a.customEvent("known", mapOf())
        send()
        // Before setUserId, the user id equals the device id.
        assertEquals(deviceId, userId) // the default user goes by the device id
        backend.reports.last().headers.let {
            assertEquals(deviceId, it["DeviceId"])
            // The id the listener received is sent as text in the EltenixId header.
            assertEquals(eltenixId.toString(), it["EltenixId"])
        }

        a.setUserId("alice")
        // replaceUserId renames alice to bob, so the next report carries bob, with alice as the
        // previous user.
        a.replaceUserId("alice", "bob")
        a.getUserId { userId = it }
        drain()
        assertEquals("bob", userId)
        // getUsersData maps each user id to a number: 1 for the device's user and 0 for bob.
        assertEquals(mapOf(deviceId to 1, "bob" to 0), a.getUsersData())
        backend.reports.last().headers.let {
            assertEquals("bob", it["UserId"])
            assertEquals("alice", it["PreviousUserId"])
        }
    }
}
