/*
 * Top-level helpers that turn conditions, parameters and user properties into JSON text. Each
 * returns a string even when the input is null or serialization fails.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun getConditions(list: List<Condition>?): String {
    val array = JSONArray()
    try {
        // A null list yields "[]".
        if(list != null)
        for (cond in list) {
            array.put(cond.toJson())
        }
    } catch (e: JSONException) {
        Logger.error(
            "When trying to get json string from \n" +
                    "\t[getConditions] method\n" +
                    "an Error has occurred:", e
        )
    }
    // After a JSONException, the conditions added before it are still returned.
    return array.toString()
}

internal fun getParameters(list: List<Parameter>?): String {
    val array = JSONArray()

    try {
        if(list != null)
        for (parameter in list) {
            val obj = JSONObject()
            // Parameter("color", {"a": 1}) becomes {"key":"color","values":{"a":1}} in the array.
            obj.accumulate("key", parameter.key)
            val valuesJson = JSONObject()
            parameter.values.forEach {
                valuesJson.accumulate(it.key, it.value)
            }
            obj.accumulate("values", valuesJson)
            // The object is appended last, so an exception inside one parameter drops that entry
            // and every entry after it.
            array.put(obj)
        }
    } catch (e: JSONException) {
        Logger.error(
            "When trying to get json string from \n" +
                    "\t[getParameters] method\n" +
                    "an Error has occurred:", e
        )
    }
    return array.toString()
}

internal fun UserProperties.getString(): String {
    val obj = JSONObject()

    // A null country yields "{}".
    this.country?.let {
        obj.accumulate("country", it)
    }

    return obj.toString()
}
