/*
 * Marks whether a session's user is a tester at a given level, stamped with its creation time, and
 * serializes it as JSON under the code tstr.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

internal data class TesterMark(
        val sessionId: Long,
        val level: Int,
        val tester: Boolean
) : IEncodable {
    override val code = "tstr"

    /**
     * Set at construction, not a constructor parameter, so data-class equals and hashCode ignore
     * it and copy() takes a new time.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val json : JSONObject = JSONObject()
        json.accumulate("code",code)
        json.accumulate("timestamp",timestamp)
        json.accumulate("sessionId",sessionId)
        json.accumulate("level",level)
        json.accumulate("tester",tester)
        return json.toString()
    }

    /**
     * Gives a tab-indented, multi-line dump for logs, not the JSON form.
     */
    override fun toString() = StringBuffer()
            .append("\n\t code: ${this.code}\n")
            .append("\t timestamp: ${this.timestamp}\n")
            .append("\t sessionId: ${this.sessionId}\n")
            .append("\t level: ${this.level}\n")
            .append("\t tester: ${this.tester}\n")
            .toString()
}
