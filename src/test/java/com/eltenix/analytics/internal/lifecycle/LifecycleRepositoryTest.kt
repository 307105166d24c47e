/*
 * Checks that LifecycleRepository reports foreground and background for the app as a whole, not
 * for each activity. Two started activities give one foreground call, stopping the first gives
 * nothing, and only stopping the last gives background. Starting an activity again afterwards
 * gives a second foreground.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleRepositoryTest {

    @Test
    fun foregroundOnFirstStartAndBackgroundOnLastStop() {
        val calls = mutableListOf<String>()
        // The listener only records the order of the calls it receives.
        LifecycleRepository(RuntimeEnvironment.getApplication()).addLifeCycleListener(object : ILifecycle {
            override fun onEnterForeground() {
                calls.add("foreground")
            }

            override fun onEnterBackground() {
                calls.add("background")
            }
        })
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("foreground"), calls)

        // One activity is still started, so the app stays in the foreground and no call is made.
        first.pause().stop()
        assertEquals(listOf("foreground"), calls)
        second.pause().stop()
        assertEquals(listOf("foreground", "background"), calls)

        second.start()
        assertEquals(listOf("foreground", "background", "foreground"), calls)
    }
}
