/*
 * Times one offer window at a time on its own daemon thread. The pending future is the open
 * window, and launching again cancels the one before.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Closes the window after [waitingSeconds] (SdkConstraints.abGroupWaiting) unless stopped first.
 */
internal class ActivationTask(private val waitingSeconds: Double) : IActivationTask {
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "eltenix-ab-activation").apply { isDaemon = true }
    }
    /**
     * Volatile because isTimeoutValid reads it without the lock.
     */
    @Volatile
    private var pending: ScheduledFuture<*>? = null

    @Synchronized
    override fun launchTask(onTimeout: () -> Unit) {
        pending?.cancel(false)
        // launchTask holds the lock until pending is set, and the task reads future under that
        // lock, so even a very short delay sees it assigned.
        var future: ScheduledFuture<*>? = null
        // A wait of 1.5 seconds becomes 1500 ms; fractions of a millisecond are dropped.
        future = timer.schedule({
            // A window stopped or relaunched meanwhile is no longer this one.
            val expired = synchronized(this) {
                (pending === future).also { if (it) pending = null }
            }
            // onTimeout runs outside the lock, on the incoming queue.
            if (expired) QueueManager.runIncoming(onTimeout)
        }, (waitingSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
        pending = future
    }

    @Synchronized
    override fun stopTask() {
        pending?.cancel(false)
        pending = null
    }

    override fun isTimeoutValid(): Boolean = pending != null
}
