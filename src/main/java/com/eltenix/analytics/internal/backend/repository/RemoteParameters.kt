/*
 * Wraps the remote parameter map and maps it to and from one JSON object. fromJson copies each
 * top-level key, and toString writes the entries back.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class RemoteParameters(var parameters: Map<String, Any> = emptyMap()) {


    override fun toString(): String {
        val obj = JSONObject()

         parameters.forEach {
            obj.accumulate(it.key, it.value)
        }

            return obj.toString()
    }

    companion object {

        fun fromJson(remote: String): RemoteParameters {
            val model = RemoteParameters()

            try {
                val map: MutableMap<String, Any> = mutableMapOf()

                val configJson = JSONObject(remote)

                configJson.keys().forEach {
                    // Values stay as org.json types, so nested objects and arrays arrive as
                    // JSONObject and JSONArray.
                    map[it] = configJson.get(it)
                }
                model.parameters = map
            } catch (e: JSONException) {
                Logger.error(
                    "When trying to get json string from \n" +
                            "\t[RemoteParameters] class\n" +
                            "an Error has occurred:", e
                )
            }
            return model
        }

    }
}
