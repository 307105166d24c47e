/*
 * Models a currency accrual event with code "ca", where bought and earned each map a source name
 * to per-resource amounts. toString prints them as nested indented lines through prepareString.
 * getJson builds one JSON object per map and converts each inner map with the imported getJson
 * extension. Null or empty maps are left out of both outputs.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.getJson
import org.json.JSONObject

internal data class CurrencyAccrual(
    val level: Int,
    val bought: Map<String, Map<String, Long>>? = null,
    val earned: Map<String, Map<String, Long>>? = null,
    val sessionId: Long
) : IEncodable {
    override val code: String
        get() = "ca"

    /**
     * This is a var set at construction. Because it sits outside the primary constructor, it plays
     * no part in equality or in the custom hashCode.
     */
    var timestamp = System.currentTimeMillis()

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t sessionId: $sessionId\n")
        bought?.let {
            if (it.isNotEmpty()) {
                buffer.append("\t bought: \n")
                prepareString(it, buffer)
            }
        }
        earned?.let {
            if (it.isNotEmpty()) {
                buffer.append("\t earned: \n")
                prepareString(it, buffer)
            }
        }
        return buffer.toString()
    }

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        bought?.let {
            if (it.isNotEmpty()) {
                val boughtJson = JSONObject()
                it.forEach { (key, value) ->
                    boughtJson.accumulate(key, value.getJson())
                }
                json.accumulate("bought", boughtJson)
            }
        }
        earned?.let {
            if (it.isNotEmpty()) {
                val earnedJson = JSONObject()
                it.forEach { (key, value) ->
                    earnedJson.accumulate(key, value.getJson())
                }
                json.accumulate("earned", earnedJson)
            }
        }
        json.accumulate("sessionId", sessionId)
        return json.toString()
    }

    /**
     * Combines the same four constructor fields that the generated equals compares, so equal
     * events hash alike. For example, level 2 with both maps null and sessionId 5 steps through 2,
     * 62 and 1922, then ends at 59587.
     */
    override fun hashCode(): Int {
        var result = level
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + sessionId.hashCode()
        return result
    }

    /**
     * Writes one source line, then one further-indented line per resource. A source with an empty
     * inner map still gets its source and resources header lines.
     */
    private fun prepareString(map: Map<String, Map<String, Long>>, buffer: StringBuffer) {
        map.forEach { (key, value) ->
            buffer.append("\t\tsource: $key \n\t\tresources:\n")
            value.forEach { (resource, amount) ->
                buffer.append("\t\t\tresource: $resource amount: $amount \n")
            }
        }
    }
}
