/*
 * Models a virtual-currency purchase event with code "vp" and renders it two ways: as tab-indented
 * debug text through toString, or as a JSON string through getJson. Both renderings read the same
 * constructor fields plus a timestamp taken once at construction. Both leave out inProgress when
 * it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONArray
import org.json.JSONObject

internal data class VirtualCurrencyPayment(
    val level: Int,
    val sessionId: Long,
    val purchaseAmount: Long,
    val purchasePrice: Map<String, Long>,
    val purchaseType: String,
    val purchaseId: String,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String
        get() = "vp"

    /**
     * Declared in the class body rather than the constructor, so the generated equals, hashCode
     * and copy ignore it, and a copy records a fresh time.
     */
    val timestamp = System.currentTimeMillis()

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t sessionId: $sessionId\n")
        buffer.append("\t purchaseAmount: $purchaseAmount\n")
        // An empty price map prints no purchasePrice header at all.
        if (purchasePrice.isNotEmpty()) {
            buffer.append("\t purchasePrice: \n")
            purchasePrice.forEach { (key, value) ->
                buffer.append("\t\t parameter key: $key value: $value\n")
            }
        }
        buffer.append("\t purchaseType: $purchaseType\n")
        buffer.append("\t purchaseId: $purchaseId\n")
        if (inProgress != null && inProgress.isNotEmpty())
            buffer.append("\t inProgress: $inProgress\n")
        return buffer.toString()
    }


    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("purchaseAmount", purchaseAmount)
        addToJson("purchasePrice", purchasePrice, json)
        json.accumulate("purchaseType", purchaseType)
        json.accumulate("purchaseId", purchaseId)
        // A null or empty list adds no inProgress key, so the key is absent rather than holding an
        // empty array.
        inProgress?.let {
            if (it.isNotEmpty()) {
                val list = JSONArray()
                it.forEach { item ->
                    list.put(item)
                }
                json.accumulate("inProgress", list)
            }
        }
        return json.toString()
    }
}
