/*
 * Forwards A/B test calls to the IAbTestLogic supplied by initialize, and runs most of them on the
 * QueueManager incoming queue. initialize must come first. Before it runs, the reset calls log an
 * SDK-not-initialized error and do nothing. The start and stop calls do nothing without logging,
 * and getConfig logs the error and returns null. The proxy also registers its lifecycle listener,
 * so moving to background or foreground stops or starts activity on that same queue.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class AbTestLogicProxy : IAbTestProxy {

    private var abTestLogic: IAbTestLogic? = null

    /**
     * Both callbacks are queued rather than called directly, so lifecycle transitions keep their
     * order relative to the other queued A/B calls.
     */
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                abTestLogic?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                abTestLogic?.startActivity()
            }
        }
    }

    override fun initialize(
        abTestLogic: IAbTestLogic,
        lifecycleRepository: ILifecycleRepository,
    ) {
        this.abTestLogic = abTestLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            if (abTestLogic == null) {
                validateInitialization("resetConfig")
                return@runIncoming
            }
            abTestLogic?.resetConfig()
        }
    }

    override fun resetActiveConfigData() {
        QueueManager.runIncoming {
            if (abTestLogic == null) {
                validateInitialization("resetActiveConfigData")
                return@runIncoming
            }
            abTestLogic?.resetActiveConfigData()
        }
    }

    override fun startActivity() {
        QueueManager.runIncoming {
            abTestLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            abTestLogic?.stopActivity()
        }
    }

    /**
     * Runs on the caller's thread, not the queue, so it reads whatever abTestLogic holds at the
     * moment of the call.
     */
    override fun getConfig(): UserRemoteConfig? {
        if (abTestLogic == null) {
            validateInitialization("getConfig")
            return null
        }
        return abTestLogic?.getConfig()
    }

    private fun validateInitialization(methodName: String) {
        Logger.error(
            "In the $methodName method error has occurred: The SDK is not initialized yet!",
            null
        )
    }
}
