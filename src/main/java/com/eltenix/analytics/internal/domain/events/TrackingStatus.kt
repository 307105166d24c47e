/*
 * Wraps the tracking-allowed flag as a timestamped event, emitted as JSON by getJson or as
 * indented text by toString.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class TrackingStatus(
    val trackingAllowed: Boolean
) : IEncodable {

    override val code = "ts"
    /**
     * Set at construction and left out of data class equality, so two statuses with the same flag
     * compare equal.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("trackingAllowed", trackingAllowed)
        return json.toString()
    }

    override fun toString(): String {
        return StringBuffer()
            .append("\n")
            .append("\t code: ").append(code).append("\n")
            .append("\t timestamp: ").append(timestamp).append("\n")
            .append("\t trackingAllowed: ").append(trackingAllowed).append("\n")
            .toString()
    }
}
