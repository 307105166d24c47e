/*
 * Builds the "di" device-description event and renders it two ways: getJson gives a JSON string
 * and toString gives a tab-indented text listing. Both walk the fields in the same order and apply
 * the same rules. They leave out androidId and instanceId when null, and advertisingId when it is
 * null or fails isInvalidAdvertisingId. The timestamp is captured once, when the object is
 * constructed.
 */
package com.eltenix.analytics.internal.domain.events

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONObject

data class DeviceInfo(
    val osVersion: String,
    val os: String,
    val displayPpi: Int,
    val displayResolution: String,
    val displayDiagonal: Double,
    val manufacturer: String,
    val model: String,
    val timeZoneOffset: Int,
    val rooted: Int,
    val isLimitAdTrackingEnabled: Boolean,
    val userAgent: String,
    var androidId: String? = null,
    val advertisingId: String?,
    val uuid: String,
    var instanceId: String? = null,
    var deviceType: Int
) : IEncodable {


    override val code = "di"
    /**
     * Declared in the body rather than the constructor, so it is excluded from equals, hashCode
     * and copy; a copy gets a fresh time taken when the copy is made.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        // Each key is added once, so accumulate behaves like put here; adding a key a second time
        // would turn its value into a JSON array.
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("osVersion", osVersion)
        jsonObject.accumulate("os", os)
        jsonObject.accumulate("displayPpi", displayPpi)
        jsonObject.accumulate("displayResolution", displayResolution)
        jsonObject.accumulate("displayDiagonal", displayDiagonal)
        jsonObject.accumulate("manufacturer", manufacturer)
        jsonObject.accumulate("model", model)
        jsonObject.accumulate("timeZoneOffset", timeZoneOffset)
        jsonObject.accumulate("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled)
        jsonObject.accumulate("userAgent", userAgent)
        // Nullable vars are read through let so the null check and the write see the same captured
        // value; a null value adds no key at all.
        androidId?.let {
            jsonObject.accumulate("androidId", it)
        }
        if (advertisingId != null && !advertisingId.isInvalidAdvertisingId()) {
            //do not write this property if advertising id is invalid
            jsonObject.accumulate("advertisingId", advertisingId)
        }
        jsonObject.accumulate("uuid", uuid)
        instanceId?.let {
            jsonObject.accumulate("instanceId", it)
        }
        jsonObject.accumulate("deviceType", deviceType)
        return jsonObject.toString()
    }


    override fun toString(): String {
        val notes = StringBuffer()
        notes.append("\n\t code: $code\n")
        notes.append("\t timestamp: $timestamp\n")
        notes.append("\t osVersion: $osVersion\n")
        notes.append("\t os: $os\n")
        notes.append("\t displayPpi: $displayPpi\n")
        notes.append("\t displayResolution: $displayResolution\n")
        notes.append("\t displayDiagonal: $displayDiagonal\n")
        notes.append("\t manufacturer: $manufacturer\n")
        notes.append("\t model: $model\n")
        notes.append("\t timeZoneOffset: $timeZoneOffset\n")
        notes.append("\t isLimitAdTrackingEnabled: $isLimitAdTrackingEnabled\n")
        notes.append("\t userAgent: $userAgent\n")
        androidId?.let {
            notes.append("\t androidId: $it\n")
        }
        // Same filter as getJson, so the text listing never shows an advertising id that the JSON
        // leaves out.
        if (advertisingId != null && !advertisingId.isInvalidAdvertisingId()) {
            notes.append("\t advertisingId: $advertisingId\n")
        }
        notes.append("\t uuid: $uuid\n")
        instanceId?.let {
            notes.append("\t instanceId: $it\n")
        }
        notes.append("\t deviceType: $deviceType\n")
        return notes.toString()
    }
}
