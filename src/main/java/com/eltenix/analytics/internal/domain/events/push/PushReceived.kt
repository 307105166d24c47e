/*
 * Event recording that a push notification was received, shaped like PushOpened but without a
 * button; getJson emits code, timestamp, an optional sessionId and pushId as JSON, and toString
 * gives a tab-indented listing that likewise skips a null sessionId.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class PushReceived(
    override val code: String = "pr",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int
) :
    IEncodable {

    override fun getJson(): String {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        if (sessionId != null) {
            jsonObject.accumulate("sessionId", sessionId)
        }
        // pushId is required, so it is always written, after the optional sessionId.
        jsonObject.accumulate("pushId", pushId)
        return jsonObject.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        if (sessionId != null) {
            sb.append("\t sessionId: $sessionId\n")
        }
        sb.append("\t pushId: $pushId\n")
        return sb.toString()
    }
}
