/*
 * Serializes a Package into a JSONObject under the key names that decode reads, skipping null
 * optional fields and an empty installationSource. Each event string is parsed with JSONObject, so
 * any string that is not a JSON object makes encode throw JSONException.
 */
package com.eltenix.analytics.internal.domain.events.reports

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
internal fun Package.encode(): JSONObject {

    return JSONObject().apply {
        // accumulate on a key that is not yet present stores the value directly, so each key here
        // ends up holding a single value, not an array.
        accumulate("language", language)
        appVersion?.let {
            accumulate("appVersion", it)
        }
        appBuildVersion?.let {
            accumulate("appBuildVersion", it)
        }
        accumulate("sdkVersion", sdkVersion)
        accumulate("sdkCodeVersion", sdkCodeVersion)
        accumulate("engine", engine)
        platformKey?.let {
            accumulate("platformKey", it)
        }
        if (installationSource.isNotEmpty()){
            accumulate("installationSource", installationSource)
        }
        bundle?.let {
            accumulate("bundle", it)
        }
        events?.let {
            // Each stored event is a serialized JSON object
            val array = JSONArray()
            it.forEach { event ->
                array.put(JSONObject(event))
            }
            accumulate("events", array)
        }
    }
}
