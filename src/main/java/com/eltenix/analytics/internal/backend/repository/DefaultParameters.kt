/*
 * Holds a map of default values keyed by string and converts it to and from a flat JSON object.
 * fromJson parses the text, and toString writes the entries back.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class DefaultParameters(var defaults: Map<String, Any> = emptyMap()) {


    override fun toString(): String {
        val obj = JSONObject()

        defaults.forEach {
            // Map keys are unique, so accumulate stores each key once rather than building an
            // array.
            obj.accumulate(it.key, it.value)
        }

        return obj.toString()
    }

companion object {

        fun fromJson(remote: String): DefaultParameters {
            val model = DefaultParameters()

            try {
                val map: MutableMap<String, Any> = mutableMapOf()

                val defaultsJson = JSONObject(remote)
                defaultsJson.keys().forEach {
                    map[it] = defaultsJson[it]
                }

                // The map is assigned only after every key is copied, so a parse failure leaves
                // defaults empty.
                model.defaults = map

            } catch (e: JSONException) {
                Logger.error(
                    "When trying to get json string from \n" +
                            "\t[DefaultParameters] class\n" +
                            "an Error has occurred:", e
                )
            }

            return model
        }

}



}
