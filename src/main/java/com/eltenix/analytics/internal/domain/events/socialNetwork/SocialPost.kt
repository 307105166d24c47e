package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

/**
 * A post to a social network, with the reason the app gives for it. Twin of SocialConnect.
 */
data class SocialPost(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val reason: String,
    val inProgress: MutableList<String>?
) : IEncodable {
    override val code: String = "sp"
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("socialNetwork", socialNetwork)
        json.accumulate("reason", reason)
        // Like SocialConnect, inProgress is written only when it has items.
        if (!inProgress.isNullOrEmpty()) {
            json.accumulate("inProgress", JSONArray(inProgress))
        }
        return json.toString()
    }
}
