/*
 * A database row model for one people card. It holds a user id, a map of typed properties, a list
 * of changed keys and the updated and cleared flags. toList flattens the card into named
 * EventParams, encoding properties and changedKeys as JSON strings. updateData applies a batch of
 * params to that flattened form and writes the changed fields back. The companion builds a card
 * from a SelectRecords row of the six columns that getColumnsTypes lists. The json field is stored
 * next to properties, but toList always serializes properties and ignores the json field.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * idKey and userId default to -1 until set. idKey comes only from the _id column in init, because
 * toList has no _id entry and updateData never changes it.
 */
internal data class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: Map<String, PeopleParameter> = mutableMapOf(),
    var changedKeys: MutableList<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false,
) : DbModel() {

    /**
     * Applies matching params to a fresh snapshot and copies it back; properties and changedKeys
     * are decoded from the json and changedKeys columns.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Names in the snapshot are unique, so each param matches at most one entry. A param whose
        // name is not one of the five columns is ignored.
        val source = this.toList()
        for (newParam in eventParams) {
            // Only an entry whose value differs is overwritten. When eventParams repeats a name,
            // the last value wins.
            source.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.value = newParam.value
        }

        // Each cast expects the SqlValue subtype that toList put under that name; any other
        // subtype throws ClassCastException.
        source.containsName("userId")?.let {
            this.userId = (it.value as SqlValue.Long).aLong
        }
        // The snapshot's json comes from properties; a json that differs from it is decoded
        // into properties, and changed keys likewise.
        source.containsName("json")?.let {
            this.json = (it.value as SqlValue.String).string
            // For example, if properties is {a: Long 1}, the snapshot json is [{"a":1}]; when the
            // incoming value equals that, the existing map is kept and nothing is reparsed.
            if (this.json != json(properties)) this.properties = fromJson(this.json)
        }
        source.containsName("changedKeys")?.let {
            val keys = (it.value as SqlValue.String).string
            // changedKeys has no string field of its own, so only the list is replaced.
            if (keys != json(changedKeys)) this.changedKeys = getChangedKeys(keys)
        }
        source.containsName("updated")?.let {
            this.updated = (it.value as SqlValue.Boolean).aBoolean
        }
        source.containsName("cleared")?.let {
            this.cleared = (it.value as SqlValue.Boolean).aBoolean
        }
    }

    /**
     * These names must match the column names in getColumnsTypes and the containsName lookups in
     * updateData; _id is left out on purpose.
     */
    override fun toList(): List<EventParam> {
        val source = mutableListOf<EventParam>()
        source.add(EventParam("userId", SqlValue.Long(userId)))
        source.add(EventParam("json", SqlValue.String(json(properties))))
        source.add(EventParam("changedKeys", SqlValue.String(json(changedKeys))))
        source.add(EventParam("updated", SqlValue.Boolean(updated)))
        source.add(EventParam("cleared", SqlValue.Boolean(cleared)))

        return source
    }

    companion object {
        /**
         * Unlike toList, this list includes _id, so a select returns the row key that init reads.
         */
        fun getColumnsTypes(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("json", ColumnTypeString),
                SelectParameter("changedKeys", ColumnTypeString),
                SelectParameter("updated", ColumnTypeBoolean),
                SelectParameter("cleared", ColumnTypeBoolean)
            )
        }

        /**
         * Every column must be present with the listed type, or the cast fails. The json string is
         * kept as read, next to the map decoded from it.
         */
        fun init(records: SelectRecords): DbModel {
            val json = (records.getEventValue("json") as SqlValue.String).string
            val changedKeysJson = (records.getEventValue("changedKeys") as SqlValue.String).string
            val id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val properties = fromJson(json)
            val changedKeys = getChangedKeys(changedKeysJson)
            val updated = (records.getEventValue("updated") as SqlValue.Boolean).aBoolean
            val cleared = (records.getEventValue("cleared") as SqlValue.Boolean).aBoolean

            return PeopleCard(
                idKey = id,
                userId = userId,
                json = json,
                properties = properties,
                changedKeys = changedKeys,
                updated = updated,
                cleared = cleared
            )
        }
    }

    /**
     * Returns the same static column list to callers that only hold a DbModel instance.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }
}
