/*
 * Joins sdkBody and userCard JSON under matching keys in one object.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

internal data class RemoteConfigRequestData(val sdkBody:Versions, val userCard:BackendUserCard) {
    fun getJson():String{
        return JSONObject().apply {
            // Reparsing nests each part as an object, not a quoted string.
            accumulate("sdkBody", JSONObject(sdkBody.getJson()))
            accumulate("userCard", JSONObject(userCard.getJson()))
        }.toString()
    }
}
