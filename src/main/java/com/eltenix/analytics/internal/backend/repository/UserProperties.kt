package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * User properties from JSON text such as {"country":"US"}. Text that is not a JSON object is
 * logged and gives a null country.
 */
class UserProperties(json: String) {
    val country: String? = try {
        JSONObject(json).let { if (it.isNull("country")) null else it.getString("country") }
    } catch (e: JSONException) {
        Logger.error("Can't read user properties from [$json]", e)
        null
    }

    companion object {
        /** The same as the constructor. */
        fun fromJson(json: String) = UserProperties(json)
    }
}
