/*
 * Represents one currency accrual row that the sqlite storage layer saves as a DbModel and can
 * delete by user id. Reads go through the companion: getColumnsTypes names the seven columns and
 * their kinds for a select, and init turns the resulting SelectRecords into an instance by casting
 * each column's SqlValue. Writes go the other way through toList, which turns every column except
 * _id into EventParam pairs. updateData applies partial changes by patching that same list and
 * copying the patched values back into the mutable fields.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class CurrencyAccrualResource(override var idKey: Long = -1,
                                            override var userId: Long = -1,
                                            val type: DTDAccrualType,
                                            var name: String,
                                            var amount: Long,
                                            var source: String,
                                            var timestamp: Long = System.currentTimeMillis()) : DbModel(), IDeleteByUserId {

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong),
            SelectParameter("source", ColumnTypeString),
            SelectParameter("timestamp", ColumnTypeLong)
        )

        /**
         * Each cast assumes the column holds the SqlValue kind listed in getColumnsTypes, and a
         * value of another kind makes the cast throw. The stored type code is turned back into a
         * DTDAccrualType by getAccrualType.
         */
        fun init(records: SelectRecords): DbModel = CurrencyAccrualResource(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("type") as SqlValue.Long).aLong.getAccrualType(),
            (records.getEventValue("name") as SqlValue.String).string,
            (records.getEventValue("amount") as SqlValue.Long).aLong,
            (records.getEventValue("source") as SqlValue.String).string,
            (records.getEventValue("timestamp") as SqlValue.Long).aLong
        )
    }

    /**
     * Mixes all seven fields, idKey and timestamp included, so two accruals with the same data but
     * different row ids or times hash and compare as different. Keep this in step with equals.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrencyAccrualResource) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false
        if (source != other.source) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    /**
     * idKey is left out, so the _id column is never supplied from here, and type is stored as its
     * numeric value.
     */
    override fun toList(): List<EventParam> = listOf(
            EventParam("userId", SqlValue.Long(this.userId)),
            EventParam("type", SqlValue.Long(this.type.value)),
            EventParam("name", SqlValue.String(this.name)),
            EventParam("amount", SqlValue.Long(this.amount)),
            EventParam("source", SqlValue.String(this.source)),
            EventParam("timestamp", SqlValue.Long(this.timestamp)))

    /**
     * Builds a fresh parameter list from the current fields, overwrites each entry whose name
     * matches an incoming param with a different value, then reads the list back into the fields.
     * For example, amount 3 with an incoming amount of 5 ends as 5. Names outside the list, such
     * as _id, are ignored, and when a name repeats, the last incoming value wins. type is a val,
     * so a new type value is never written back.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val data = toList()
        eventParams.forEach { newParam ->
            data.find { param -> param.name == newParam.name && param.value != newParam.value }?.value = newParam.value
        }
        data.containsName("userId")?.let { userId = (it.value as SqlValue.Long).aLong }
        data.containsName( "name")?.let { name = (it.value as SqlValue.String).string }
        data.containsName( "amount")?.let { amount = (it.value as SqlValue.Long).aLong }
        data.containsName( "source")?.let { source = (it.value as SqlValue.String).string }
        data.containsName( "timestamp")?.let { timestamp = (it.value as SqlValue.Long).aLong }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toString(): String {
        return "" +
                "\t\t \n\tuserId:$userId" +
                "\n\ttype:$type" +
                "\n\tname:$name" +
                "\n\tamount:$amount" +
                "\n\tsource:$source"
    }
}
