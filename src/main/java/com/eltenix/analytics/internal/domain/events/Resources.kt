/*
 * Converts resource-amount maps into JSON objects and attaches them to a parent event only when
 * they hold entries.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

fun addToJson(name: String, map: Map<String, Long>?, parentJson: JSONObject) {
    if (map == null) return
    val resourcesJson = map.getJson()
    // An empty map yields length 0, so no empty object is written.
    if (resourcesJson.length() > 0) {
        parentJson.accumulate(name, resourcesJson)
    }
}

fun Map<String, Long>.getJson(): JSONObject {
    val resourcesJson = JSONObject()
    for ((key, value) in this) {
        resourcesJson.accumulate(key, value)
    }
    return resourcesJson
}
