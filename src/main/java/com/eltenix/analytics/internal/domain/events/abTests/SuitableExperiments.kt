/*
 * Serializes a list of experiment ids into a JSON object under the key suitableExperiments.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SuitableExperiments(
    var suitableExperiments: List<Long>
) {

    fun getJson(): String {
        // Ids 4 and 7 give {"suitableExperiments":[4,7]}, and an empty list gives an empty array.
        // On JSONException the error is logged and "{}" is returned.
        return try {
            val experimentsJson = JSONArray()
            val root = JSONObject()
            for (experimentId in suitableExperiments) {
                experimentsJson.put(experimentId)
            }
            root.accumulate("suitableExperiments", experimentsJson)
            root.toString()
        } catch (e: JSONException) {
            Logger.error("suitableExperiments", e)
            "{}"
        }
    }
}
