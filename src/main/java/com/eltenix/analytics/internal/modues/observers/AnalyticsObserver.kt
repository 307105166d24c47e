/*
 * Connects an ILogicBroadcaster to public listeners and reports when initialization completes.
 * Once a broadcaster is attached, its identifier and user-counting updates go to whichever
 * listeners are set when each update fires, because the lambdas read the fields at that moment.
 * Adding an identifiers listener queues forceUpdate on the broadcaster. The completion callback is
 * posted to the main thread whether finishInitialization or setting the callback happens first.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class AnalyticsObserver : IAnalyticsObserver {

    private var isInitializationFinished = false
    private var initializationCompleteCallback: (() -> Unit)? = null

    private var identifiersListener: DTDIdentifiersListener? = null
    private var userCountingListener: IUserCountingListener? = null

    private var logicBroadcaster: ILogicBroadcaster? = null

    // Broadcasting
    private fun prepareCallback() {
        logicBroadcaster?.apply {
            setOnBackendIdentifiersUpdate { eltenixId ->
                if (eltenixId != null && eltenixId != 0L) {
                    identifiersListener?.didReceiveEltenixId(eltenixId)
                }
            }
        }
    }

    private fun prepareUserCountingCallback() {
        logicBroadcaster?.apply {
            // The boolean state is mapped to 1 or 0 for the listener.
            setUserCounting { isCounting ->
                userCountingListener?.onChanged(if (isCounting) 1 else 0)
            }
        }
    }

    override fun addIdentifiersListener(listener: DTDIdentifiersListener?) {
        identifiersListener = listener

        QueueManager.runIncoming {
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addLogicReceiver(receiver: ILogicBroadcaster) {
        logicBroadcaster = receiver
        prepareCallback()
        prepareUserCountingCallback()
    }

    override fun addUserCountingListener(listener: IUserCountingListener) {
        userCountingListener = listener
    }

    override fun finishInitialization() {
        isInitializationFinished = true
        notifyFinishInitialization()
    }

    override fun setInitializationCallBack(callBack: (() -> Unit)?) {
        this.initializationCompleteCallback = callBack
        // If initialization already finished, setting the callback later still fires it; otherwise
        // finishInitialization will fire it.
        if (isInitializationFinished) {
            notifyFinishInitialization()
        }
    }

    private fun notifyFinishInitialization() {
        Handler(Looper.getMainLooper()).post {
            initializationCompleteCallback?.invoke()
        }
    }
}
