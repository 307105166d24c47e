/*
 * Captures one named custom event for a session and level, with optional parameters and an
 * optional inProgress list, and turns it into a JSON string tagged with the code "ce". The
 * timestamp is declared in the body, so the generated equals ignores it. The overridden hashCode
 * also leaves out timestamp and code. Two events that differ only in creation time therefore
 * compare equal and hash alike.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class CustomEvent(val level: Int,
                       val sessionId: Long,
                       val name: String,
                       val parameters: Map<String, Any>? = null,
                       val inProgress: List<String>?
): IEncodable {

    override val code: String = "ce"
    /**
     * Fixed when the object is constructed, so it records when the event was created, not when
     * getJson is later called.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)
        // A null map and an empty map both leave the parameters key out entirely. Entries with an
        // empty key are still written here, although toString skips them.
        if (!parameters.isNullOrEmpty()) {
            val parametersJson = JSONObject()
            for (entry in parameters.entries) {
                parametersJson.accumulate(entry.key, entry.value)
            }
            json.accumulate("parameters", parametersJson)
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
        result = 31 * result + name.hashCode()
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
        sb.append("\t name: $name\n")
        if (!parameters.isNullOrEmpty()) {
            sb.append("\t parameters: \n")
            parameters.forEach { if (it.key.isNotEmpty()) sb.append("\t\tparameter key: ${it.key} value: ${it.value} \n") }
        }
        if (!inProgress.isNullOrEmpty()) {
            sb.append("\t inProgress: $inProgress\n")
        }
        return sb.toString()
    }
}
