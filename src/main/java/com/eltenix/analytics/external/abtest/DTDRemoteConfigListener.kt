package com.eltenix.analytics.external.abtest

/**
 * Told which remote-config keys changed, and their sources, once a new config is written.
 */
interface DTDRemoteConfigListener {
    fun onChanged(update: DTDRemoteConfigUpdate)
}
