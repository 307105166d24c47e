package com.eltenix.example

import android.app.Activity
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.stubs.backend.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * The example: the host app's part, run under Robolectric against the stand-in backend.
 * Run it with `mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The installer the reports name; Robolectric's package manager knows none by itself.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val backend = BackendStub()
        val core = Core.getInstance()
        core.analyticsProxy.setProxyUrl(backend.url)
        core.analyticsObserver.setInitializationCallBack { println("callback: SDK initialized") }
        core.initialize("stub-app-key", app, DTDAnalyticsConfiguration(), null)

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        core.analyticsProxy.customEvent("level_started", mapOf("difficulty" to 2))
        core.analyticsProxy.levelUp(2, mapOf("gold" to 10L))
        core.peopleProxy.setValue("setValue", "age", PeopleParameterLong(30))

        // A receipt signed with a key of the app's own, as a store would sign it.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val receipt = """{"orderId":"GPA.1","productId":"gems"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private); update(receipt.toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        core.antiCheatProxy.verifyPaymentWithCompletion(receipt, signature, publicKey) {
            println("callback: payment verification ${it.receiptStatus}")
        }
        core.analyticsProxy.getUserId { println("callback: user id '$it'") }
        core.analyticsProxy.sendBufferedEvents()
        activity.pause().stop()
        waitForQueues()

        println("The backend received ${backend.reports.size} reports:")
        backend.reports.forEach { report ->
            val events = report.json.getJSONArray("packages").let { packages ->
                (0 until packages.length()).flatMap { i ->
                    val list = packages.getJSONObject(i).getJSONArray("events")
                    (0 until list.length()).map { list.getJSONObject(it).getString("code") }
                }
            }
            println("  events $events")
        }
        backend.stop()
    }

    /** Lets the SDK's queues and the main looper finish what the calls above started. */
    private fun waitForQueues() {
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
