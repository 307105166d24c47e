package com.eltenix.analytics.internal.modues.observers

/**
 * Delivers the identifiers known so far to the notifier's listener.
 */
interface IdentifiersHandler {
    fun handle()
}
