package com.eltenix.analytics.internal.backend

import org.json.JSONObject

/**
 * Remote config and experiments versions the SDK already has; the backend compares them with its
 * own. A null version is left out of the JSON.
 */
internal data class Versions(val remoteVersion: Long?, val experimentsVersion: Long?) {
    fun getJson(): String {
        return JSONObject().apply {
            remoteVersion?.let { put("remoteVersion", it) }
            experimentsVersion?.let { put("experimentsVersion", it) }
        }.toString()
    }
}
