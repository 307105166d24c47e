/*
 * Represents a per-level resource amount row, with the same read, write and patch flow as the
 * currency accrual model but only five columns. getColumnsTypes and init map the _id, userId,
 * type, name and amount columns to and from SelectRecords. toList produces the columns to write,
 * leaving out _id, and updateData patches that list and copies chosen values back.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class LevelResource(override var idKey: Long = -1,
                                  override var userId: Long = -1,
                                  val type: LevelResourceType,
                                  var name: String,
                                  var amount: Long) : DbModel(), IDeleteByUserId {

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong)
        )

        /**
         * The type column is decoded by LevelResourceType.fromLong, which throws for a code with
         * no matching entry. The other columns throw if their SqlValue kind differs from the one
         * expected.
         */
        fun init(records: SelectRecords): DbModel = LevelResource(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            LevelResourceType.fromLong((records.getEventValue("type") as SqlValue.Long).aLong),
            (records.getEventValue("name") as SqlValue.String).string,
            (records.getEventValue("amount") as SqlValue.Long).aLong
        )
    }

    /**
     * Covers every field, idKey included, so equal data under different row ids is unequal.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelResource) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false

        return true
    }

    override fun toList(): List<EventParam> = listOf(
            EventParam("userId", SqlValue.Long(this.userId)),
            EventParam("type", SqlValue.Long(this.type.value)),
            EventParam("name", SqlValue.String(this.name)),
            EventParam("amount", SqlValue.Long(this.amount)))

    /**
     * Only name and amount are copied back after patching. An incoming userId is matched in the
     * list but not applied, and type cannot change because it is a val. For example, params of
     * userId 7 and amount 10 leave userId as it was and set amount to 10.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val data = toList()
        eventParams.forEach { newParam ->
            data.find { param -> param.name == newParam.name && param.value != newParam.value }?.value = newParam.value
        }
        data.containsName( "name")?.let { name = (it.value as SqlValue.String).string }
        data.containsName( "amount")?.let { amount = (it.value as SqlValue.Long).aLong }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * Leaves out idKey, so log output cannot tell rows apart by id.
     */
    override fun toString(): String {
        return "" +
                "\t\t \n\tuserId:$userId" +
                "\n\ttype:$type" +
                "\n\tname:$name" +
                "\n\tamount:$amount"
    }
}
