package com.eltenix.analytics.internal.core

import android.os.Looper
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stubs.backend.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the SDK through Core against the stand-in backend, as the example does, once per test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CoreTestBase {
    protected lateinit var backend: BackendStub
    protected val core: Core get() = Core.getInstance()
    protected val configUpdates = CopyOnWriteArrayList<DTDRemoteConfigUpdate>()
    protected open val configuration = DTDAnalyticsConfiguration()

    @Before
    fun startSdk() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        backend = BackendStub()
        core.analyticsProxy.setProxyUrl(backend.url)
        // Core starts once per process; each test starts it again over its own application.
        Core::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(core, false)
        core.initialize("stub-app-key", app, configuration, object : DTDRemoteConfigListener {
            override fun onChanged(update: DTDRemoteConfigUpdate) {
                configUpdates.add(update)
            }
        })
        drain()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Waits until the incoming queue has run what was queued, then runs the main looper. */
    protected fun drain() {
        repeat(3) {
            val done = CountDownLatch(1)
            QueueManager.runIncoming { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Sends the buffered events and waits for the reports. */
    protected fun send() {
        core.analyticsProxy.sendBufferedEvents()
        drain()
    }

    /** Drains until the condition holds, for answers that come on other threads. */
    protected fun eventually(condition: () -> Boolean): Boolean {
        repeat(50) {
            if (condition()) return true
            Thread.sleep(100)
            drain()
        }
        return condition()
    }

    /** The events of one code the backend received, oldest first. */
    protected fun sent(code: String): List<JSONObject> = backend.reports.flatMap { report ->
        val packages = report.json.getJSONArray("packages")
        (0 until packages.length()).flatMap { i ->
            val events = packages.getJSONObject(i).getJSONArray("events")
            (0 until events.length()).map { events.getJSONObject(it) }
        }
    }.filter { it.getString("code") == code }
}
