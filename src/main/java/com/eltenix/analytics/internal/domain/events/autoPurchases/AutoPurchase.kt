/*
 * Models one automatic purchase event and turns it into a JSON string through getJson, with
 * toString giving a tab-indented text form. The timestamp is fixed when the object is built, not
 * when it is encoded. Both getJson and toString include inProgress only when it is non-null and
 * non-empty.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

internal data class AutoPurchase(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val currencyCode: String,
    val paymentType: Int,
    val inProgress: List<String>?
) : IEncodable {

    override val code = "ap"
    /**
     * Declared outside the constructor, so equals and hashCode ignore it and copy() takes a fresh
     * clock reading.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
            val json = JSONObject()
            // Every key is added once, so accumulate stores a plain value rather than building an
            // array.
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)
            json.accumulate("price", price)
            json.accumulate("orderId", orderId)
            json.accumulate("productId", productId)
            json.accumulate("purchaseToken", purchaseToken)
            json.accumulate("currencyCode", currencyCode)
            json.accumulate("paymentType", paymentType)
            // A null or empty list leaves the key out entirely rather than writing an empty array.
            inProgress?.takeIf { it.isNotEmpty() }?.let {
                val jArray = JSONArray()
                it.forEach { item ->
                    jArray.put(item)
                }
                json.accumulate("inProgress", jArray)
            }
            return json.toString()
        }


    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t level: $level\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t price: $price\n")
        result.append("\t orderId: $orderId\n")
        result.append("\t productId: $productId\n")
        result.append("\t purchaseToken: $purchaseToken\n")
        result.append("\t currencyCode: $currencyCode\n")
        result.append("\t paymentType: $paymentType\n")
        // Uses the same condition as getJson, so both outputs leave out the same list.
        if (inProgress != null && inProgress.isNotEmpty()) {
            result.append("\t inProgress: $inProgress\n")
        }
        return result.toString()
    }
}
