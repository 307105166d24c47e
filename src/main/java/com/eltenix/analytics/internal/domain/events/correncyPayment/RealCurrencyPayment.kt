/*
 * Carries one real-currency purchase event and renders it either as a JSON string for sending or
 * as indented multi-line text for reading. Both renderings draw on the same constructor values and
 * on the timestamp fixed when the object is built. Both leave out inProgress when it is null or
 * empty.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

internal class RealCurrencyPayment(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "rp"
    /**
     * Taken once at construction, so repeated getJson calls report the same time, not the time of
     * sending.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val event = JSONObject()
        event.accumulate("code", code)
        event.accumulate("timestamp", timestamp)
        event.accumulate("sessionId", sessionId)
        event.accumulate("level", level)
        // org.json rejects a NaN or infinite price here with a JSONException.
        event.accumulate("price", price)
        event.accumulate("orderId", orderId)
        event.accumulate("productId", productId)
        event.accumulate("currencyCode", currencyCode)
        // An empty list is skipped just like null, so the key appears only when there is at least
        // one item.
        inProgress?.let {
            if (it.isNotEmpty()){
                val inProgressJson = JSONArray()
                it.forEach { item ->
                    inProgressJson.put(item)
                }
                event.accumulate("inProgress", inProgressJson)
            }
        }
        return event.toString()
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n\t code: ${code}\n")
        builder.append("\t timestamp: $timestamp\n")
        builder.append("\t level: $level\n")
        builder.append("\t sessionId: $sessionId\n")
        builder.append("\t price: $price\n")
        builder.append("\t orderId: $orderId\n")
        builder.append("\t productId: $productId\n")
        builder.append("\t currencyCode: $currencyCode\n")
        inProgress?.let {
            if (it.isNotEmpty()) {
                builder.append("\t inProgress: $inProgress\n")
            }
        }
        return builder.toString()
    }

}
