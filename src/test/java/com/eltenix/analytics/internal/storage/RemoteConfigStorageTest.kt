/*
 * Checks that RemoteConfigStorage keeps a default user's active config through a later write. It
 * holds the storage's queue with a latch so that a write is still pending when the config is
 * activated.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RemoteConfigStorageTest {
    /**
     * Builds a one-entry config whose value is marked as coming from the remote source; the two
     * calls differ only in the value.
     */
    private fun config(value: String) = mapOf("level" to ConfigValue(value, DTDRemoteConfigSource.Remote))

    @Test
    fun aDefaultUsersActiveConfigIsKeptByTheNextWrite() {
        val storage = RemoteConfigStorage()
        storage.initialize("app", RuntimeEnvironment.getApplication())
        // The queue is held, so the write below is still pending when the config is activated.
        val hold = CountDownLatch(1)
        // The latch is released only after the active config has been checked on the next lines.
        QueueManager.remoteConfigStorageQueue { hold.await() }
        storage.writeConfig("device", true, config("1"))
        storage.activateNewConfig()
        // Activation already exposes the value "1", even though its write was still queued.
        assertEquals(config("1"), storage.getActiveConfig())
        hold.countDown()

        // A second write for the same device key with a new value, followed by a read whose end
        // the test waits for.
        storage.writeConfig("device", true, config("2"))
        storage.readConfig(null)
        storage.awaitIfRead()
        // Neither the later write nor the read replaces the config that was activated first.
        assertEquals(config("1"), storage.getActiveConfig())
    }
}
