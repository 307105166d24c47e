/*
 * Represents a social-network connection analytics event tagged "sc" that records level, session
 * id and the network name. getJson and toString write the fields in the same order and include
 * inProgress only when it is non-null and non-empty. The timestamp is captured once at
 * construction, so both outputs report the same time.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

data class SocialConnect(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: MutableList<String>?
) : IEncodable {
    override val code: String = "sc"
    /**
     * This is not a constructor parameter, so two events with equal arguments compare equal even
     * when created at different times.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("socialNetwork", socialNetwork)
        inProgress?.let {
            if (it.isNotEmpty()) {
                val array = JSONArray()
                for (item in it) {
                    array.put(item)
                }
                json.accumulate("inProgress", array)
            }
        }
        return json.toString()
    }


    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t socialNetwork: $socialNetwork\n")
        inProgress?.let {
            if (it.isNotEmpty()) {
                // The list is printed with its own toString, e.g. [a, b], not as JSON.
                sb.append("\t inProgress: $it\n")
            }
        }
        return sb.toString()
    }
}
