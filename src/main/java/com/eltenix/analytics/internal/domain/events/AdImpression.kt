/*
 * Records an ad impression for a session: its network, its revenue and optional source, placement,
 * unit and in-progress names. It renders this either as JSON for the IEncodable contract or as a
 * tab-indented text dump. The timestamp is taken when the object is built. Equality and hashing
 * leave out the timestamp and the fixed code, so two impressions that differ only in time compare
 * equal.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

internal data class AdImpression(
    val sessionId: Long,
    val network: String,
    val revenue: Double,
    val source: String?,
    val placement: String?,
    val unit: String?,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "adrv"
    /**
     * This is set in the constructor, so copy() gets a fresh time rather than the source object's
     * time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("ad_network", network)
            json.accumulate("revenue", revenue)
            json.accumulate("source", source)
            json.accumulate("placement", placement)
            json.accumulate("ad_unit", unit)
            // A null or empty list writes no inProgress key at all. A list like [a, b] becomes a
            // JSON array of its strings, in order.
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val inProgressJsonArray = JSONArray()
                    it.forEach { item ->
                        inProgressJsonArray.put(item)
                    }
                    json.accumulate("inProgress", inProgressJsonArray)
                }
            }
            return json.toString()
        }

    override fun toString(): String {
        val buffer = StringBuffer()
            .append("\n\t").append(" code: ").append(code).append("\n")
            .append("\t").append(" timestamp: ").append(timestamp).append("\n")
            .append("\t").append(" sessionId: ").append(sessionId).append("\n")
            .append("\t").append(" ad_network: ").append(network).append("\n")
            .append("\t").append(" revenue: ").append(revenue).append("\n")
        // A null optional field is left out of the text dump entirely rather than printed as null.
        source?.let { buffer.append("\t").append(" source: ").append(it).append("\n") }
        placement?.let { buffer.append("\t").append(" placement: ").append(it).append("\n") }
        unit?.let { buffer.append("\t").append(" ad_unit: ").append(it).append("\n") }
        inProgress?.let {
            if (it.isNotEmpty()) {
                // The list prints through its own toString, for example as [a, b].
                buffer.append("\t").append(" inProgress: ").append(inProgress).append("\n")
            }
        }
        return buffer.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdImpression) return false
        if (sessionId != other.sessionId) return false
        if (network != other.network) return false
        // compareTo treats NaN as equal to NaN and tells 0.0 apart from -0.0, which matches
        // Double.hashCode below.
        if (revenue.compareTo(other.revenue) != 0) return false
        if (source != other.source) return false
        if (placement != other.placement) return false
        if (unit != other.unit) return false
        // An empty list and null are unequal here, even though both produce the same JSON.
        if (inProgress != other.inProgress) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + network.hashCode()
        result = 31 * result + revenue.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (placement?.hashCode() ?: 0)
        result = 31 * result + (unit?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
