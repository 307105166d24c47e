package com.eltenix.analytics.external.abtest

/**
 * Where a remote-config value comes from; value is the id stored in the config files.
 */
enum class DTDRemoteConfigSource(val value: Int) {
    Defaults(1), Remote(2), AbTest(3)
}
