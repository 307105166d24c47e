/*
 * Forwards messaging calls onto the incoming queue and runs them there against the IMessaging set
 * by initialize. Until initialize has been called, each queued call logs an SDK-not-initialized
 * error instead.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class MessagingLogicProxy : IMessagingProxy {
    private var messagingLogic: IMessaging? = null

    /**
     * Despite its name, this only logs an error, and the requested call is not performed.
     */
    private fun validateInitialization(methodName: String) {
        Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }

    override fun pushToken(token: String, enabled: Boolean) {
        QueueManager.runIncoming {
            // The null check runs when the queued block executes, not when pushToken is called, so
            // an initialize that lands in between still lets the call through.
            messagingLogic?.pushToken(token, enabled) ?: validateInitialization("pushToken")
        }
    }

    override fun pushOpened(time: Long, pushId: Int, button: String?) {
        QueueManager.runIncoming {
            messagingLogic?.pushOpened(time, pushId, button) ?: validateInitialization("pushOpened")
        }
    }

    override fun pushReceive(time: Long, pushId: Int) {
        QueueManager.runIncoming {
            messagingLogic?.pushReceive(time, pushId) ?: validateInitialization("pushReceive")
        }
    }
}
