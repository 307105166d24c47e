package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

/**
 * timestamp is a constructor property, so unlike the other events it is part of equals, hashCode
 * and copy; copy() keeps the original time.
 */
data class SessionStart(val timestamp: Long = System.currentTimeMillis(), val sessionId: Long, val level: Int, val inProgress : MutableList<String>?) : IEncodable {
    override val code: String = "ss"

    override fun getJson(): String {
        val object1 =
            JSONObject()
        object1.accumulate("code", code)
        object1.accumulate("timestamp", timestamp)
        object1.accumulate("sessionId", sessionId)
        object1.accumulate("level", level)
        // A null or empty inProgress leaves the key out of the JSON instead of writing null or [].
        inProgress?.let{
            if (it.isNotEmpty()){
                val array = JSONArray()
                for (item in it){
                    array.put(item)
                }
                object1.accumulate("inProgress", array)
            }
        }
        return object1.toString()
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
