/*
 * A heartbeat event that carries only a session id, serialised to a three-field JSON object
 * holding the code, the creation timestamp and the session id.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class Alive(
    val sessionId: Long
) : IEncodable {
    override val code: String = "al"
    /**
     * This is set when the object is built, so copy() stamps a new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {

            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            return json.toString()
        }

    override fun toString(): String {
        return StringBuffer()
            .append("\n\t").append(" code: ").append(code).append("\n")
            .append("\t").append(" timestamp: ").append(timestamp).append("\n")
            .append("\t").append(" sessionId: ").append(sessionId).append("\n")
            .toString()
    }

    /**
     * Only sessionId counts, so two heartbeats from one session are equal whatever their
     * timestamps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Alive) return false
        if (sessionId != other.sessionId) return false
        return true
    }

    override fun hashCode(): Int {
        return sessionId.hashCode()
    }
}
