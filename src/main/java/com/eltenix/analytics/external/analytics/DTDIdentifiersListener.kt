package com.eltenix.analytics.external.analytics

/**
 * Receives the backend id of the device's user once it is known.
 */
interface DTDIdentifiersListener {
    fun didReceiveEltenixId(eltenixId: Long)
}
