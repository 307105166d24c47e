/*
 * Maps one "elteNixUuid" row, which holds just a uuid string, to an object and back for the
 * repository layer; init reads the _id and uuid columns named by getColumnsTypes.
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
 * Row of "elteNixUuid": the installation's uuid.
 */
data class ElteNixUuid(
    override var idKey: Long = -1,
    var uuid: String
) : DbModel() {

    override fun toList(): List<EventParam> = listOf(EventParam("uuid", SqlValue.String(uuid)))

    /**
     * Unlike the other models, this reads the uuid param straight from the input. Without one,
     * uuid keeps its value; a value that is not SqlValue.String fails the cast.
     */
    override fun updateData(eventParams: List<EventParam>) {
        eventParams.containsName("uuid")?.let { uuid = (it.value as SqlValue.String).string }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("uuid", ColumnTypeString)
        )

        fun init(records: SelectRecords): DbModel = ElteNixUuid(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("uuid") as SqlValue.String).string
        )
    }
}
