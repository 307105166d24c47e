/*
 * Describes an event condition, made of an event code, a path of keys, a condition type and a
 * comparison, and toJson writes it as nested JSON.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    var eventCode: String = "",
    val searchPath: MutableList<String> = mutableListOf(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.accumulate("code", this.eventCode)
        val jsonPath = JSONArray()
        // Copies the path entries in list order, so the JSON array keeps the same key order.
        this.searchPath.forEach {
            jsonPath.put(it)
        }
        json.accumulate("searchPath", jsonPath)
        // Stores the enum constant itself, not its lowercase value string.
        json.accumulate("conditionsType", this.conditionsType)
        json.accumulate("comparison", this.comparison.toJson())
        return json
    }
}
