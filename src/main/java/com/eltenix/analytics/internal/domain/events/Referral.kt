/*
 * Builds a referral event for one session: the constructor holds the attribution fields, timestamp
 * is read once at creation, getJson serializes everything for IEncodable consumers and toString
 * gives a tab-indented multi-line dump. Both outputs leave out absent data: getJson does it
 * because JSONObject drops null values, and toString does it through explicit null checks.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

// referral
internal data class Referral(
    val sessionId: Long,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val inProgress: MutableList<String>? = null
) :
    IEncodable {
    
    override val code = "rf"
    /**
     * Declared in the body, so it is left out of the data class equals, hashCode and copy
     * parameters, and every copy() takes a fresh clock reading.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {

        val json = JSONObject()
        // Each key is written only once, so accumulate behaves like put here, and a null value
        // leaves the key out of the JSON entirely.
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("source", source)
        json.accumulate("encrypted_source", encryptedSource)
        json.accumulate("campaign", campaign)
        json.accumulate("content", content)
        json.accumulate("medium", medium)
        json.accumulate("term", term)
        // A null or empty list adds no inProgress key at all, rather than writing an empty array.
        if (inProgress?.isNotEmpty() == true) {
            val inProgressJson = JSONArray()
            for (item in inProgress)
                inProgressJson.put(item)
            json.accumulate("inProgress", inProgressJson)
        }
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer("\n")
            .append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t sessionId: ").append(sessionId).append("\n")
        if (source != null)
            buffer.append("\t source: ").append(source).append("\n")
        if (encryptedSource != null)
            buffer.append("\t encrypted_source: ").append(encryptedSource).append("\n")
        if (campaign != null)
            buffer.append("\t campaign: ").append(campaign).append("\n")
        if (content != null)
            buffer.append("\t content: ").append(content).append("\n")
        if (medium != null)
            buffer.append("\t medium: ").append(medium).append("\n")
        if (term != null)
            buffer.append("\t term: ").append(term).append("\n")
        if (inProgress?.isNotEmpty() == true)
            buffer.append("\t inProgress: ").append(inProgress).append("\n")
        return buffer.toString()
    }
}
