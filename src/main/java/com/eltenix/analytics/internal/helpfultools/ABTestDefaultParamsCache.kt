package com.eltenix.analytics.internal.helpfultools

class ABTestDefaultParamsCache {

    private var savedDefaults = emptyMap<String, Any>()

    var defaults: Map<String, Any>
        get() = savedDefaults
        set(value) {
            savedDefaults = value
        }
}
