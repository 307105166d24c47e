/*
 * Represents a tutorial analytics event under the code "tr" and serializes it to a JSON string.
 * The timestamp is taken when the object is built and appears in the JSON and toString output.
 * equals and hashCode compare only level, sessionId, step and inProgress, so two events built at
 * different times can still be equal.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

data class Tutorial(
    val level: Int,
    val sessionId: Long,
    val step: Int,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = "tr"
    val timestamp: Long = System.currentTimeMillis()
    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", this.code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("step", step)
        // A null or empty list leaves the inProgress key out of the JSON, although equals still
        // tells a null list from an empty one.
        if (!inProgress.isNullOrEmpty()) {
            val jsonArray = JSONArray()
            for (task in inProgress) jsonArray.put(task)
            json.accumulate("inProgress", jsonArray)
        }
        return json.toString()
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = result * 31 + sessionId.hashCode()
        result = result * 31 + step.hashCode()
        // A null list contributes 0, which matches equals, where two null lists count as equal.
        return result * 31 + (inProgress?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: " + this.code + "\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t step: $step\n")
        if (!inProgress.isNullOrEmpty()) {
            sb.append("\t inProgress: $inProgress\n")
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tutorial) return false
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (step != other.step) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
