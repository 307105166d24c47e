package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of "autoPurchasesMarks": an orderId already sent as an AutoPurchase for a project.
 */
internal data class AutoPurchasesMark(
    override var idKey: Long = -1,
    var projectId: Long,
    var orderId: String
) : DbModel() {

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("orderId", SqlValue.String(orderId))
    )

    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName("orderId")?.let { orderId = (it.value as SqlValue.String).string }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("orderId", ColumnTypeString)
        )

        fun init(records: SelectRecords): DbModel = AutoPurchasesMark(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("orderId") as SqlValue.String).string
        )
    }
}
