/*
 * Bundles a purchase receipt with its signature, public key and platform tag, and serializes them
 * as a JSON object.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal data class Receipt(
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = "",
    val platform: String = "android"
) {
    fun toJson(): String {
        return try {
            val obj = JSONObject()
            obj.put("receipt", receipt)
            // The JSON keys differ from the property names: signature is written as sig and
            // publicKey as key.
            obj.put("sig", signature)
            obj.put("key", publicKey)
            obj.put("platform", platform)
            obj.toString()
        } catch (e: JSONException) {
            Logger.error("", e)
            ""
        }
    }
}
