/*
 * Records whether the player of a session is marked as a cheater at a given level, and serializes
 * that as flat JSON with the code "ch" and a timestamp taken at construction.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class CheaterMark(val sessionId: Long,
                       val level: Int,
                       val cheater: Boolean): IEncodable {

    override val code: String = "ch"
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("cheater", cheater)
        return json.toString()
    }

    override fun toString(): String {
        return StringBuffer()
            .append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t sessionId: $sessionId\n")
            .append("\t level: $level\n")
            .append("\t cheater: $cheater\n")
            .toString()
    }

    /**
     * Mixes only the three constructor fields, matching the generated equals. For example,
     * sessionId 1, level 2 and cheater true give 1, then 31*1+2=33, then 31*33+1=1024.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + (if (cheater) 1 else 0)
        return result
    }
}
