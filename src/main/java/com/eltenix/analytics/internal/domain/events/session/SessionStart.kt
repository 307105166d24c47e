/*
 * Represents a session-start analytics event tagged "ss". getJson turns its fields into a JSON
 * string, and toString turns the same fields into tab-indented text, one per line.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

/**
 * Timestamp is a constructor property whose default is the construction time in milliseconds. So
 * it takes part in equals, and copy keeps the original time.
 */
data class SessionStart(val timestamp: Long = System.currentTimeMillis(), val sessionId: Long, val level: Int, val inProgress : MutableList<String>?) : IEncodable {
    override val code: String = "ss"

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        // A null or empty inProgress list leaves the key out entirely instead of writing an empty
        // array.
        inProgress?.let{
            if (it.isNotEmpty()){
                val array = JSONArray()
                for (item in it){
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
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t level: $level\n")
        inProgress?.let{
            if (it.isNotEmpty()){
                sb.append("\t inProgress: $it\n")
            }
        }
        return sb.toString()
    }
}
