/*
 * Serializes locale, levelId and osVersion into a flat JSON object string.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

/**
 * levelId is a var, so getJson uses whatever value it holds when called.
 */
internal data class BackendUserCard(val locale:String,var levelId:Int, val osVersion:String) {
    fun getJson():String{
        return JSONObject().apply {
            accumulate("locale",locale)
            accumulate("levelId",levelId)
            accumulate("osVersion",osVersion)
        }.toString()
    }
}
