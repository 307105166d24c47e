/*
 * Maps a stored row of a project id and a flag telling whether the restore event was already sent
 * to and from the storage layer's parameter lists. toList yields the two data fields as named
 * SqlValue params, updateData merges incoming params into the fields through that list, and init
 * rebuilds an instance from a row described by getColumnsTypes, where the _id column becomes
 * idKey.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class SubscriptionInfo(
    override var idKey: Long = 1,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean = false
) : DbModel() {

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("alreadySendRestoreEvent", SqlValue.Boolean(alreadySendRestoreEvent))
    )

    /**
     * Starts from a fresh list of the current values, overwrites entries whose name matches an
     * incoming param with a different value, then reads both fields back; unknown names are
     * ignored. Example: alreadySendRestoreEvent false plus an incoming Boolean(true) sets the
     * field to true.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName("alreadySendRestoreEvent")?.let { alreadySendRestoreEvent = (it.value as SqlValue.Boolean).aBoolean }
    }

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("alreadySendRestoreEvent", ColumnTypeBoolean)
        )

        fun init(records: SelectRecords): DbModel {
            // Each cast throws ClassCastException if the row holds another SqlValue type for that
            // column.
            val id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val alreadySendRestoreEvent = (records.getEventValue("alreadySendRestoreEvent") as SqlValue.Boolean).aBoolean
            return SubscriptionInfo(
                idKey = id,
                projectId = projectId,
                alreadySendRestoreEvent = alreadySendRestoreEvent
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()
}
