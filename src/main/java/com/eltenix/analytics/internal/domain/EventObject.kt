/*
 * Maps one queued event row of the "events" table to an object and back. Its userId doubles as the
 * IDeleteByUserId property, which ties each row to one users row. init rebuilds an object from
 * columns read with getColumnsTypes.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of "events": an encoded event (its code and JSON text) waiting to be sent for a user.
 */
data class EventObject(
    override var idKey: Long = -1,
    override var userId: Long,
    var code: String,
    var eventJson: String
) : DbModel(), IDeleteByUserId {

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("code", SqlValue.String(code)),
        EventParam("eventJson", SqlValue.String(eventJson))
    )

    /**
     * Patches a fresh toList() copy and then reassigns all three fields from it. Names other than
     * userId, code and eventJson are ignored, and a repeated name keeps its last value.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        // The new userId must be a SqlValue.Long, and code and eventJson must be SqlValue.String,
        // or these casts fail.
        params.containsName("userId")?.let { userId = (it.value as SqlValue.Long).aLong }
        params.containsName("code")?.let { code = (it.value as SqlValue.String).string }
        params.containsName("eventJson")?.let { eventJson = (it.value as SqlValue.String).string }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("code", ColumnTypeString),
            SelectParameter("eventJson", ColumnTypeString)
        )

        // Expects records read with getColumnsTypes; arguments follow the constructor order with
        // _id first.
        fun init(records: SelectRecords): DbModel = EventObject(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("code") as SqlValue.String).string,
            (records.getEventValue("eventJson") as SqlValue.String).string
        )
    }
}
