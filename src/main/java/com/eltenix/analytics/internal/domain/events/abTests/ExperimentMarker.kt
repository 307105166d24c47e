/*
 * Names an experiment and its assigned group, and converts it to and from JSON with "id" and
 * "group" fields, so fromJson can read what toJson writes.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class ExperimentMarker(
    val experimentId: Long,
    val group: String
) {
    companion object {
        fun fromJson(json: String?): ExperimentMarker? {
            try {
                if (json == null)
                    return null
                // Malformed JSON, or a missing or mistyped "id" or "group", throws JSONException,
                // which is logged and then yields null.
                val obj = JSONObject(json)
                return ExperimentMarker(obj.getLong("id"), obj.getString("group"))
            } catch (ex: JSONException) {
                Logger.error("EventExperiment", ex)
            }
            return null
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.accumulate("id", this.experimentId)
        json.accumulate("group", this.group)
        return json
    }
}
