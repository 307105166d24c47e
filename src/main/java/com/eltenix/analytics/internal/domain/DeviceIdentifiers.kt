/*
 * Maps one "deviceIdentifiers" row to an object and back. toList writes the eight stored columns,
 * and getColumnsTypes names the same columns plus _id for reading. init turns a row read with
 * those columns into an object, and updateData changes fields by column name. Column names and
 * value kinds must agree across all four, since every read casts each value to a fixed SqlValue
 * kind.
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
 * Row of "deviceIdentifiers": the device id of a project and the backend ids given for it.
 * eltenixId 0 means the backend has not given one yet (a NULL cell reads as 0).
 */
data class DeviceIdentifiers(
    override var idKey: Long = -1,
    var projectId: Long,
    var deviceIdentifier: String,
    var previousDeviceIdentifier: String? = null,
    var eltenixId: Long = 0,
    var crossPlatformEltenixId: Long? = null,
    var uuid: String = "",
    var eltenixIdTimestamp: Long? = null,
    var isValid: Boolean = true
) : DbModel() {

    /**
     * eltenixId is written as a plain Long, so its 0 placeholder is stored as 0, not as NULL.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("deviceIdentifier", SqlValue.String(deviceIdentifier)),
        EventParam("previousDeviceIdentifier", SqlValue.StringOrNull(previousDeviceIdentifier)),
        EventParam("eltenixId", SqlValue.Long(eltenixId)),
        EventParam("crossPlatformEltenixId", SqlValue.LongOrNull(crossPlatformEltenixId)),
        EventParam("uuid", SqlValue.String(uuid)),
        EventParam("eltenixIdTimestamp", SqlValue.LongOrNull(eltenixIdTimestamp)),
        EventParam("isValid", SqlValue.Boolean(isValid))
    )

    /**
     * Patches a fresh toList() copy with the params of the same name, then reads every field back.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Patching a fresh list means fields are set only after all new values are applied.
        // Because the list holds every column, each field is then reassigned, and unchanged fields
        // get their own value back.
        val params = toList()
        // A name that is not a column here, _id included, matches nothing and is ignored; for a
        // repeated name the last value wins. Example: [eltenixId=Long(42)] sets eltenixId to 42
        // and leaves the other seven fields as they were.
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        // A new value must be of the same SqlValue kind that toList uses for the column, here
        // Long; any other kind fails this cast with ClassCastException.
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName("deviceIdentifier")?.let { deviceIdentifier = (it.value as SqlValue.String).string }
        params.containsName("previousDeviceIdentifier")?.let {
            previousDeviceIdentifier = (it.value as SqlValue.StringOrNull).string
        }
        params.containsName("eltenixId")?.let { eltenixId = (it.value as SqlValue.Long).aLong }
        params.containsName("crossPlatformEltenixId")?.let {
            crossPlatformEltenixId = (it.value as SqlValue.LongOrNull).aLong
        }
        params.containsName("uuid")?.let { uuid = (it.value as SqlValue.String).string }
        params.containsName("eltenixIdTimestamp")?.let { eltenixIdTimestamp = (it.value as SqlValue.LongOrNull).aLong }
        params.containsName("isValid")?.let { isValid = (it.value as SqlValue.Boolean).aBoolean }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        // uuid is read as nullable here even though toList writes it as non-null text, so init can
        // load rows whose uuid cell is NULL; such a row loads uuid as an empty string.
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("deviceIdentifier", ColumnTypeString),
            SelectParameter("previousDeviceIdentifier", ColumnTypeStringOrNull),
            SelectParameter("eltenixId", ColumnTypeLong),
            SelectParameter("crossPlatformEltenixId", ColumnTypeLongOrNull),
            SelectParameter("uuid", ColumnTypeStringOrNull),
            SelectParameter("eltenixIdTimestamp", ColumnTypeLongOrNull),
            SelectParameter("isValid", ColumnTypeBoolean)
        )

        // Arguments follow the constructor order, _id first. The records must come from
        // getColumnsTypes, since each value is cast to the kind declared there.
        fun init(records: SelectRecords): DbModel = DeviceIdentifiers(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("deviceIdentifier") as SqlValue.String).string,
            (records.getEventValue("previousDeviceIdentifier") as SqlValue.StringOrNull).string,
            (records.getEventValue("eltenixId") as SqlValue.Long).aLong,
            (records.getEventValue("crossPlatformEltenixId") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("uuid") as SqlValue.StringOrNull).string ?: "",
            (records.getEventValue("eltenixIdTimestamp") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("isValid") as SqlValue.Boolean).aBoolean
        )
    }
}
