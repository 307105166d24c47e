/*
 * Holds one replaceable map of default values, empty until assigned.
 */
package com.eltenix.analytics.internal.helpfultools

class ABTestDefaultParamsCache {

    var defaults: Map<String, Any> = emptyMap()
}
