/*
 * Captures one progression step in a session with its outcome parameters and optional maps of
 * resources spent and earned, stamped at creation time. getJson writes the fixed fields into a
 * top-level object, nests the parameters in their own object and hands both resource maps to
 * addToJson. toString renders the same data as tab-indented lines for logs.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson

import org.json.JSONObject

internal data class ProgressionEvent(
        val sessionId: Long,
        val level: Int,
        val name: String,
        val parameters: ProgressionParameter,
        val spent: MutableMap<String, Long>? = null,
        val earned: MutableMap<String, Long>? = null
) : IEncodable {
    override val code = "pe"

    /**
     * Taken when the event is built, so equals ignores it and copy() takes a fresh time.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val json : JSONObject = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("name", name)
        val parametersObject = JSONObject()
        // With org.json accumulate, a null source or difficulty leaves its key out of the nested
        // object.
        parametersObject.accumulate("success", parameters.success)
        parametersObject.accumulate("source", parameters.source)
        parametersObject.accumulate("difficulty", parameters.difficulty)
        if (parameters.duration!=null) {
            parametersObject.accumulate("duration", parameters.duration)
        }
        json.accumulate("parameters", parametersObject)

        // Resource maps are added after the fixed fields, into the same top-level object.
        addToJson("spent", spent, json)
        addToJson("earned", earned, json)
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: ${this.code}\n")
        buffer.append("\t timestamp: ${this.timestamp}\n")
        buffer.append("\t sessionId: ${this.sessionId}\n")
        buffer.append("\t level: ${this.level}\n")
        buffer.append("\t name: ${this.name}\n")

        // A resource section prints only for a non-null, non-empty map, one line per entry: spent
        // {gold=5} prints "resource: gold amount: 5".
        if (!this.spent.isNullOrEmpty()) {
            buffer.append("\t spent: \n")
            this.spent.forEach { (resource, amount) ->
                buffer.append("\t\tresource: $resource amount: $amount \n")
            }
        }

        if (!this.earned.isNullOrEmpty()) {
            buffer.append("\t earned: \n")
            this.earned.forEach { (resource, amount) ->
                buffer.append("\t\tresource: $resource amount: $amount \n")
            }
        }

        buffer.append("\t parameters:\n")
        buffer.append("\t\tsuccess: ${this.parameters.success} \n")

        // Optional parameters print only when non-null, in the order duration, difficulty, source,
        // which differs from the JSON key order.
        this.parameters.duration?.let {
            buffer.append("\t\tduration: $it \n")
        }

        this.parameters.difficulty?.let {
            buffer.append("\t\tdifficulty: $it \n")
        }

        this.parameters.source?.let {
            buffer.append("\t\tsource: $it \n")
        }

        return buffer.toString()
    }
}
