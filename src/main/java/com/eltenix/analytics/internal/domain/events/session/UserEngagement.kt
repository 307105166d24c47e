/*
 * Represents a user-engagement analytics event tagged "ue" that carries a session id, a level and
 * a length. getJson renders it as a JSON string and toString as indented text, both listing the
 * same fields in the same order.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

data class UserEngagement(val sessionId: Long, val level: Int, val length: Long, val inProgress : MutableList<String>?) : IEncodable {
    override val code: String = "ue"
    /**
     * Declared in the body, timestamp is fixed when the object is built. It is left out of the
     * generated equals, hashCode and copy, so a copied event gets a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        // Each key is accumulated only once on a fresh object, so accumulate acts as a plain put
        // here.
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("length", length)
        // A null or empty inProgress omits the key; otherwise items keep list order, e.g. [a, b]
        // becomes ["a","b"].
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
        sb.append("\t length: $length\n")
        inProgress?.let{
            if (it.isNotEmpty()){
                sb.append("\t inProgress: $it\n")
            }
        }
        return sb.toString()
    }
}
