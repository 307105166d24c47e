/*
 * Keeps the SDK's key/value notes in memory as a map and stores that map as one JSON text column.
 * The get, set and remove calls change only the map. toList turns the whole map into text, and
 * init and updateData parse such text back into a new map.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Row of "sdkTools": the SDK's own key/value notes (such as the users still to migrate per
 * project), stored as a JSON array of {"key", "value"} objects.
 */
data class SdkTools(
    override var idKey: Long = -1,
    var metadata: MutableMap<String, String> = mutableMapOf()
) : DbModel() {

    /**
     * The metadata key kept for a project, by the project's _id.
     */
    fun getProjectKeyById(projectId: String): String = "project_$projectId"

    fun getMetadataByKey(key: String): String? = metadata[key]

    fun setMetadataByKey(key: String, value: String) {
        metadata[key] = value
    }

    fun removeMetadataByKey(key: String) {
        metadata.remove(key)
    }

    /**
     * An empty map is written as "[]". A map holding "project_5" to "x" becomes a one-element
     * array whose object has key "project_5" and value "x".
     */
    override fun toList(): List<EventParam> = listOf(EventParam("metadata", SqlValue.String(toJson(metadata))))

    override fun updateData(eventParams: List<EventParam>) {
        // Replaces the whole map rather than merging into it. A value other than SqlValue.String
        // fails the cast, and text that is not a JSON array of such objects throws JSONException.
        eventParams.containsName("metadata")?.let { metadata = fromJson((it.value as SqlValue.String).string) }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("metadata", ColumnTypeString)
        )

        fun init(records: SelectRecords): DbModel = SdkTools(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            fromJson((records.getEventValue("metadata") as SqlValue.String).string)
        )

        private fun toJson(metadata: Map<String, String>): String = JSONArray().apply {
            metadata.forEach { (key, value) -> put(JSONObject().put("key", key).put("value", value)) }
        }.toString()

        // Each array item must hold "key" and "value" fields or getString throws JSONException; a
        // key that occurs twice keeps its later value.
        private fun fromJson(json: String): MutableMap<String, String> {
            val array = JSONArray(json)
            return (0 until array.length()).associate {
                array.getJSONObject(it).let { item -> item.getString("key") to item.getString("value") }
            }.toMutableMap()
        }
    }
}
