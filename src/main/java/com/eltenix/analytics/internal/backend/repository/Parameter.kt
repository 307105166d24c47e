/*
 * A mutable key with its values map, which getParameters turns into JSON.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class Parameter(
    var  key: String,
    var  values: Map<String, Any>
)
