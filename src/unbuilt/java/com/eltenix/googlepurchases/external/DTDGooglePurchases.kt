package com.eltenix.googlepurchases.external

import android.content.Context

import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.googlepurchases.internal.core.a
import com.eltenix.googlepurchases.internal.core.d

object DTDGooglePurchases {

    /**
     * This method is used to initialize the module
     */
      fun initialize(context: Context) {
        // Runs before setup is passed on, so user restoration is switched off first.
        EventsRouter.doNotRestoreUser()
        com.eltenix.googlepurchases.internal.queue.a.a(a(context))
    }

    /**
     * This method enables automatic in-app purchases tracking
     */
    fun startAutoTracking() {
        // Passes through the same entry point as initialize.
        com.eltenix.googlepurchases.internal.queue.a.a(d.a)
    }
}
