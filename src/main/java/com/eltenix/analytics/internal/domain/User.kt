/*
 * Maps one "users" row to an object and back. toList writes nine columns without _id, and
 * getColumnsTypes names the same columns with _id for reading. init rebuilds an object from a
 * record read with them, and updateData changes fields by column name. Its userId is the app's
 * string id, distinct from the users._id that Project.activeUserId and per-user rows point at.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of "users". userId is the app's id for the user (null for none); sessionId is the last
 * session started for the user; the default user is the one kept for the device itself.
 */
data class User(
    override var idKey: Long = -1,
    var projectId: Long,
    var level: Int = 1,
    var sessionId: Long? = null,
    var userId: String? = null,
    var previousUserId: String? = null,
    var lastForegroundTime: Long? = null,
    var lastBackgroundTime: Long? = null,
    var isDefaultUser: Boolean = false,
    var isResourceAggregationEnable: Boolean = false
) : DbModel() {

    /**
     * level goes out as SqlValue.Int, the only Int column here. The five nullable fields go out as
     * their OrNull kinds, so an unset value is stored as NULL.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("level", SqlValue.Int(level)),
        EventParam("sessionId", SqlValue.LongOrNull(sessionId)),
        EventParam("userId", SqlValue.StringOrNull(userId)),
        EventParam("previousUserId", SqlValue.StringOrNull(previousUserId)),
        EventParam("lastForegroundTime", SqlValue.LongOrNull(lastForegroundTime)),
        EventParam("lastBackgroundTime", SqlValue.LongOrNull(lastBackgroundTime)),
        EventParam("isDefaultUser", SqlValue.Boolean(isDefaultUser)),
        EventParam("isResourceAggregationEnable", SqlValue.Boolean(isResourceAggregationEnable))
    )

    /**
     * Patches a fresh toList() copy with the params of the same name, then reads every field back.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // All nine columns are in the fresh copy, so after patching every containsName below finds
        // its param. Every field is then reassigned, and unchanged fields get their current value.
        val params = toList()
        // Names that are not columns, _id included, are ignored, and for a repeated name the last
        // value wins. Example: [level=Int(5), sessionId=LongOrNull(null)] sets level to 5, clears
        // sessionId and leaves the other seven fields as they were.
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        // level must arrive as SqlValue.Int; a SqlValue.Long here fails the cast with
        // ClassCastException.
        params.containsName("level")?.let { level = (it.value as SqlValue.Int).anInt }
        // The nullable columns must arrive as their OrNull kinds, for example LongOrNull for
        // sessionId, not Long.
        params.containsName("sessionId")?.let { sessionId = (it.value as SqlValue.LongOrNull).aLong }
        params.containsName("userId")?.let { userId = (it.value as SqlValue.StringOrNull).string }
        params.containsName("previousUserId")?.let { previousUserId = (it.value as SqlValue.StringOrNull).string }
        params.containsName("lastForegroundTime")?.let { lastForegroundTime = (it.value as SqlValue.LongOrNull).aLong }
        params.containsName("lastBackgroundTime")?.let { lastBackgroundTime = (it.value as SqlValue.LongOrNull).aLong }
        params.containsName("isDefaultUser")?.let { isDefaultUser = (it.value as SqlValue.Boolean).aBoolean }
        params.containsName("isResourceAggregationEnable")?.let {
            isResourceAggregationEnable = (it.value as SqlValue.Boolean).aBoolean
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        // The column types mirror toList's SqlValue kinds one by one, so a row written by toList
        // reads back through init with the same values.
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("level", ColumnTypeInt),
            SelectParameter("sessionId", ColumnTypeLongOrNull),
            SelectParameter("userId", ColumnTypeStringOrNull),
            SelectParameter("previousUserId", ColumnTypeStringOrNull),
            SelectParameter("lastForegroundTime", ColumnTypeLongOrNull),
            SelectParameter("lastBackgroundTime", ColumnTypeLongOrNull),
            SelectParameter("isDefaultUser", ColumnTypeBoolean),
            SelectParameter("isResourceAggregationEnable", ColumnTypeBoolean)
        )

        // Expects records read with getColumnsTypes; arguments follow the constructor order, _id
        // first, and NULL cells of the nullable columns load as null.
        fun init(records: SelectRecords): DbModel = User(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("level") as SqlValue.Int).anInt,
            (records.getEventValue("sessionId") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("userId") as SqlValue.StringOrNull).string,
            (records.getEventValue("previousUserId") as SqlValue.StringOrNull).string,
            (records.getEventValue("lastForegroundTime") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("lastBackgroundTime") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("isDefaultUser") as SqlValue.Boolean).aBoolean,
            (records.getEventValue("isResourceAggregationEnable") as SqlValue.Boolean).aBoolean
        )
    }
}
