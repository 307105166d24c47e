package com.eltenix.analytics.internal.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Indents JSON text for logs; text that is not a JSON object or array is returned as it is.
 */
internal object JsonPretty {
    private const val INDENT = 4

    fun toPrettyJson(json: String): String = try {
        if (json.trimStart().startsWith("[")) JSONArray(json).toString(INDENT) else JSONObject(json).toString(INDENT)
    } catch (e: JSONException) {
        json
    }
}
