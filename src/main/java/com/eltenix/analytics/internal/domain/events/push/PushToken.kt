/*
 * Event carrying a push token and whether push is allowed, serialized by getJson to a JSON string
 * and by toString to a tab-indented text listing.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class PushToken(
    override val code: String = "pt",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val token: String,
    val isAllowed: Boolean
) : IEncodable {
    override fun getJson(): String {
        val jsonObject = JSONObject()
        // The code key is written from the literal "pt", not read from the code property.
        jsonObject.accumulate("code", "pt")
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("sessionId", sessionId)
        jsonObject.accumulate("token", token)
        jsonObject.accumulate("isAllowed", isAllowed)
        return jsonObject.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        // Unlike the other push events, this line has no null check, so a null sessionId prints as
        // the text null.
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t token: $token\n")
        sb.append("\t isAllowed: $isAllowed\n")
        return sb.toString()
    }

}
