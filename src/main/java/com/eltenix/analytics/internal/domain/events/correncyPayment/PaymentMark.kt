/*
 * Maps a stored row of a project id and an order id to and from the storage layer's parameter
 * lists. toList yields the two data fields as named SqlValue params, updateData merges incoming
 * params into the fields through that list, and init rebuilds an instance from a row described by
 * getColumnsTypes, where the _id column becomes idKey.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class PaymentMark(
    override var idKey: Long = -1,
    var projectId: Long,
    var orderId: String
) : DbModel() {

    /**
     * Mixes idKey, projectId and orderId with the usual 31 multiplier, so instances with the same
     * three values hash alike.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + projectId.hashCode()
        result = 31 * result + orderId.hashCode()
        return result
    }

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("orderId", SqlValue.String(orderId))
    )

    /**
     * Starts from a fresh list of the current values, overwrites each entry whose name matches an
     * incoming param with a different value, then reads both fields back. Unknown names find no
     * entry and are ignored. Example: projectId 5 plus an incoming projectId of Long(7) rewrites
     * the fresh entry, and the read-back sets the field to 7.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName("orderId")?.let { orderId = (it.value as SqlValue.String).string }
    }

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("orderId", ColumnTypeString)
        )

        fun init(records: SelectRecords): DbModel {
            // Each cast throws ClassCastException if the row holds another SqlValue type for that
            // column.
            val id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val orderId = (records.getEventValue("orderId") as SqlValue.String).string
            return PaymentMark(
                idKey = id,
                projectId = projectId,
                orderId = orderId
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()
}
