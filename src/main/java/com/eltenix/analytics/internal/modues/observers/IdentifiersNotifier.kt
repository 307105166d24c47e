/*
 * Holds the identifiers listener, a handler and one pending callback; a newly set callback is
 * posted at once only when ready is true, otherwise it waits for a later postCallback call.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

class IdentifiersNotifier {

    var listener: DTDIdentifiersListener? = null

    var handler: IdentifiersHandler? = null

    var ready: Boolean = false

    var callback: (() -> Unit)? = null

    fun callback(callback: (() -> Unit)?) {
        this.callback = callback
        if (ready) {
            postCallback()
        }
    }

    fun postCallback() {
        // The callback is read when the posted task runs on the main thread, so a later
        // replacement wins.
        Handler(Looper.getMainLooper()).post { runCallback() }
    }

    private fun runCallback() {
        callback?.invoke()
    }
}
