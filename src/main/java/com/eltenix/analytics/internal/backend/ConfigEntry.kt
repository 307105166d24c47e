package com.eltenix.analytics.internal.backend

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK config sent by /v2/analytics/config and kept in the project's configuration column.
 * Periods are in seconds; currencyCount is the most currency names counted in `ca`/`lu` events. exclude maps an event code to its excluded names; an empty list
 * excludes the whole code.
 */
internal data class ConfigEntry(
    val userCounting: Boolean = false,
    val eventParamsCount: Int = 20,
    val countForRequest: Int = 40,
    val timeForRequest: Long = 120,
    val sessionTimeout: Long = 60,
    val aliveTimeout: Long = 60,
    val subscriptionHistoryVersion: Long = 0,
    val currencyCount: Int = 100,
    val exclude: Map<String, List<String>> = emptyMap()
) : BackendConfig() {

    /**
     * True when the whole code is excluded, or name is one of its excluded names.
     */
    fun isExcluded(code: String, name: String?): Boolean {
        val names = exclude[code] ?: return false
        return names.isEmpty() || (name != null && name in names)
    }

    /** Same keys that fromJson reads. */
    fun toJson(): String {
        val excludeJson = JSONObject()
        exclude.forEach { (code, names) -> excludeJson.put(code, JSONArray(names)) }
        return JSONObject()
            .put(USER_COUNTING, userCounting)
            .put(EVENT_PARAMS_COUNT, eventParamsCount)
            .put(COUNT_FOR_REQUEST, countForRequest)
            .put(TIME_FOR_REQUEST, timeForRequest)
            .put(SESSION_TIMEOUT, sessionTimeout)
            .put(ALIVE_TIMEOUT, aliveTimeout)
            .put(SUBSCRIPTION_HISTORY_VERSION, subscriptionHistoryVersion)
            .put(CURRENCY_COUNT, currencyCount)
            .put(EXCLUDE, excludeJson)
            .toString()
    }

    companion object {
        private const val USER_COUNTING = "userCounting"
        private const val EVENT_PARAMS_COUNT = "eventParamsCount"
        private const val COUNT_FOR_REQUEST = "countForRequest"
        private const val TIME_FOR_REQUEST = "timeForRequest"
        private const val SESSION_TIMEOUT = "sessionTimeout"
        private const val ALIVE_TIMEOUT = "aliveTimeout"
        private const val SUBSCRIPTION_HISTORY_VERSION = "subscriptionHistoryVersion"
        private const val CURRENCY_COUNT = "currencyCount"
        private const val EXCLUDE = "exclude"

        /** The config used until the backend sends one. */
        fun setDefaultConfiguration() = ConfigEntry()

        /**
         * Missing keys keep their defaults. Throws JSONException when the text is not a JSON
         * object or a value has the wrong type.
         */
        @Throws(JSONException::class)
        fun fromJson(json: String): ConfigEntry {
            val obj = JSONObject(json)
            val default = ConfigEntry()
            val exclude = mutableMapOf<String, List<String>>()
            obj.optJSONObject(EXCLUDE)?.let { excludeJson ->
                excludeJson.keys().forEach { code ->
                    val names = excludeJson.getJSONArray(code)
                    exclude[code] = (0 until names.length()).map { names.getString(it) }
                }
            }
            return ConfigEntry(
                userCounting = if (obj.has(USER_COUNTING)) obj.getBoolean(USER_COUNTING) else default.userCounting,
                eventParamsCount = if (obj.has(EVENT_PARAMS_COUNT)) obj.getInt(EVENT_PARAMS_COUNT) else default.eventParamsCount,
                countForRequest = if (obj.has(COUNT_FOR_REQUEST)) obj.getInt(COUNT_FOR_REQUEST) else default.countForRequest,
                timeForRequest = if (obj.has(TIME_FOR_REQUEST)) obj.getLong(TIME_FOR_REQUEST) else default.timeForRequest,
                sessionTimeout = if (obj.has(SESSION_TIMEOUT)) obj.getLong(SESSION_TIMEOUT) else default.sessionTimeout,
                aliveTimeout = if (obj.has(ALIVE_TIMEOUT)) obj.getLong(ALIVE_TIMEOUT) else default.aliveTimeout,
                subscriptionHistoryVersion = if (obj.has(SUBSCRIPTION_HISTORY_VERSION)) obj.getLong(SUBSCRIPTION_HISTORY_VERSION) else default.subscriptionHistoryVersion,
                currencyCount = if (obj.has(CURRENCY_COUNT)) obj.getInt(CURRENCY_COUNT) else default.currencyCount,
                exclude = exclude
            )
        }
    }
}
