/*
 * Pairs a remote config value with its source, which can be reassigned later.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource

data class ConfigValue(
    val value: Any,
    var source: DTDRemoteConfigSource
)
