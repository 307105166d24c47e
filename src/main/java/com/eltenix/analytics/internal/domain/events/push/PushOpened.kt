/*
 * Event recording that a push notification with a given pushId was opened, optionally through a
 * named button; getJson builds a JSON string and toString builds a tab-indented text listing, and
 * both leave out sessionId and button when they are null.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class PushOpened(
    override val code: String = "po",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int,
    val button: String? = null
) : IEncodable {

    override fun getJson(): String {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        if (sessionId != null) {
            jsonObject.accumulate("sessionId", sessionId)
        }
        jsonObject.accumulate("pushId", pushId)
        if (button != null) {
            jsonObject.accumulate("button", button)
        }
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
        if (button != null) {
            sb.append("\t button: $button\n")
        }
        return sb.toString()
    }
}
