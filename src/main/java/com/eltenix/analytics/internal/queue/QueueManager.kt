package com.eltenix.analytics.internal.queue

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The SDK's work queues. Each runs its tasks one after another, in the order given, on its own
 * thread; a task that throws is logged and the queue goes on.
 */
internal object QueueManager {
    private val incoming = queue("eltenix-incoming")
    private val antiCheat = queue("eltenix-anticheat")
    private val remoteConfigStorage = queue("eltenix-remote-config")

    private fun queue(name: String): ExecutorService =
        Executors.newSingleThreadExecutor { task -> Thread(task, name).apply { isDaemon = true } }

    private fun ExecutorService.post(task: () -> Unit) {
        execute {
            try {
                task()
            } catch (t: Throwable) {
                Logger.error("A task on ${Thread.currentThread().name} failed", t)
            }
        }
    }

    /** API calls, lifecycle changes and backend answers. */
    fun runIncoming(task: () -> Unit) = incoming.post(task)

    /** Payment verifications, which wait on the network. */
    fun runAntiCheatQueue(task: () -> Unit) = antiCheat.post(task)

    /** Reads and writes of the remote-config files. */
    fun remoteConfigStorageQueue(task: () -> Unit) = remoteConfigStorage.post(task)
}
