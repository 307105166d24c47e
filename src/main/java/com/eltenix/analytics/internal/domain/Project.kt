/*
 * Maps one "projects" row to an object and back. toList writes eight columns without _id, and
 * getColumnsTypes lists the same names with _id for reading. init rebuilds an object from such a
 * record, and updateData changes fields by column name. The SqlValue kinds used by toList, the
 * column types and the casts in updateData and init must match column by column.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of "projects": one per application key. activeUserId is the _id of the active users row;
 * configuration is the SDK config JSON text.
 */
data class Project(
    override var idKey: Long = -1,
    var applicationKey: String,
    var activeUserId: Long? = null,
    var trackingAvailable: Boolean = true,
    var applicationBundle: String? = null,
    var applicationVersion: String? = null,
    var applicationBuildVersion: String? = null,
    var configuration: String = "{}",
    var isReferralSent: Boolean = false
) : DbModel() {

    /**
     * activeUserId goes out as LongOrNull, so a project with no active user stores NULL.
     * configuration always goes out as text, "{}" by default.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("applicationKey", SqlValue.String(applicationKey)),
        EventParam("activeUserId", SqlValue.LongOrNull(activeUserId)),
        EventParam("trackingAvailable", SqlValue.Boolean(trackingAvailable)),
        EventParam("applicationBundle", SqlValue.StringOrNull(applicationBundle)),
        EventParam("applicationVersion", SqlValue.StringOrNull(applicationVersion)),
        EventParam("applicationBuildVersion", SqlValue.StringOrNull(applicationBuildVersion)),
        EventParam("configuration", SqlValue.String(configuration)),
        EventParam("isReferralSent", SqlValue.Boolean(isReferralSent))
    )

    /**
     * Patches a fresh toList() copy with the params of the same name, then reads every field back.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Working on a fresh copy means fields are reassigned only after every new value is
        // placed. Because the copy holds all eight columns, each containsName below finds its
        // param and every field is rewritten.
        val params = toList()
        // Example: [activeUserId=LongOrNull(7), _id=Long(3)] sets activeUserId to 7 and ignores
        // _id, since _id is not a column in the copy; the rest stays unchanged. For a repeated
        // name the last value wins.
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        params.containsName("applicationKey")?.let { applicationKey = (it.value as SqlValue.String).string }
        // activeUserId must arrive as SqlValue.LongOrNull, not SqlValue.Long, or this cast fails;
        // LongOrNull(null) clears the active user.
        params.containsName("activeUserId")?.let { activeUserId = (it.value as SqlValue.LongOrNull).aLong }
        params.containsName("trackingAvailable")?.let { trackingAvailable = (it.value as SqlValue.Boolean).aBoolean }
        params.containsName("applicationBundle")?.let { applicationBundle = (it.value as SqlValue.StringOrNull).string }
        params.containsName("applicationVersion")?.let { applicationVersion = (it.value as SqlValue.StringOrNull).string }
        params.containsName("applicationBuildVersion")?.let { applicationBuildVersion = (it.value as SqlValue.StringOrNull).string }
        params.containsName("configuration")?.let { configuration = (it.value as SqlValue.String).string }
        params.containsName("isReferralSent")?.let { isReferralSent = (it.value as SqlValue.Boolean).aBoolean }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        // activeUserId and the three application text columns are read as nullable; applicationKey
        // and configuration are not.
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("applicationKey", ColumnTypeString),
            SelectParameter("activeUserId", ColumnTypeLongOrNull),
            SelectParameter("trackingAvailable", ColumnTypeBoolean),
            SelectParameter("applicationBundle", ColumnTypeStringOrNull),
            SelectParameter("applicationVersion", ColumnTypeStringOrNull),
            SelectParameter("applicationBuildVersion", ColumnTypeStringOrNull),
            SelectParameter("configuration", ColumnTypeString),
            SelectParameter("isReferralSent", ColumnTypeBoolean)
        )

        // Expects records read with getColumnsTypes; arguments follow the constructor order, _id
        // first, and a NULL activeUserId or application text cell loads as null.
        fun init(records: SelectRecords): DbModel = Project(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("applicationKey") as SqlValue.String).string,
            (records.getEventValue("activeUserId") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("trackingAvailable") as SqlValue.Boolean).aBoolean,
            (records.getEventValue("applicationBundle") as SqlValue.StringOrNull).string,
            (records.getEventValue("applicationVersion") as SqlValue.StringOrNull).string,
            (records.getEventValue("applicationBuildVersion") as SqlValue.StringOrNull).string,
            (records.getEventValue("configuration") as SqlValue.String).string,
            (records.getEventValue("isReferralSent") as SqlValue.Boolean).aBoolean
        )
    }
}
