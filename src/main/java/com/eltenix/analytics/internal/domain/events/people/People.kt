/*
 * Carries people parameters for a session and level, plus an optional inProgress list, and encodes
 * them as JSON tagged "pl". getJson passes non-null parameters to jsonForSending to build their
 * JSON, while toString prints each parameter through its getValue. The timestamp is taken at
 * construction and, as in the other event types, is excluded from equality and from the overridden
 * hashCode.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class People(val level: Long,
                  val sessionId: Long,
                  val parameters: Map<String, PeopleParameter>?,
                  val inProgress: List<String>?
): IEncodable {

    override val code: String = "pl"
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        // A null map is sent as an explicit JSON null, while an empty map still goes through
        // jsonForSending, so the key is present in both cases.
        if (parameters == null) {
            json.accumulate("parameters", JSONObject.NULL)
        } else {
            json.accumulate("parameters", jsonForSending(parameters))
        }
        if (!inProgress.isNullOrEmpty()) {
            val inProgressJson = JSONArray()
            for (item in inProgress) {
                inProgressJson.put(item)
            }
            json.accumulate("inProgress", inProgressJson)
        }
        return json.toString()
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        if (!parameters.isNullOrEmpty()) {
            sb.append("\t parameters: \n")
            // Entries are joined by a comma and newline with no trailing newline, which is why the
            // inProgress line below starts with its own newline.
            parameters.entries.map { "\t\tkey: ${it.key} value: ${it.value.getValue()}" }.joinTo(sb, ",\n")
        }
        if (!inProgress.isNullOrEmpty()) {
            sb.append("\n\t inProgress: $inProgress\n")
        }
        return sb.toString()
    }
}
