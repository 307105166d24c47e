/*
 * Maps a tutorial progress row with _id, userId and step columns to and from SQLite storage
 * values. init builds an instance from a selected record. toList yields the writable columns,
 * which exclude _id. updateData merges incoming parameters into the fields.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

class TutorialMark(
    override var idKey: Long = -1,
    var userId: Long,
    var step: Int,
) : DbModel() {
    companion object {
        fun getColumnsTypes(): List<SelectParameter> =
            listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("step", ColumnTypeInt)
            )

        /**
         * Each cast throws if the record holds a different SqlValue type for that column than
         * getColumnsTypes declares.
         */
        fun init(records: SelectRecords): DbModel {
            return TutorialMark(
                (records.getEventValue("_id") as SqlValue.Long).aLong,
                (records.getEventValue("userId") as SqlValue.Long).aLong,
                (records.getEventValue("step") as SqlValue.Int).anInt
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("step", SqlValue.Int(step))
        )
    }

    /**
     * Copies the fields into fresh params and overwrites each one whose name matches an incoming
     * param. It then reads both fields back, and unknown names are ignored. For example, with
     * userId 5 and step 2, the input [step=Int(3)] keeps userId at 5 and sets step to 3.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { newParam ->
            params.firstOrNull { it.name == newParam.name && it.value != newParam.value }?.also {
                it.value = newParam.value
            }
        }
        params.containsName("userId")?.also {
            userId = (it.value as SqlValue.Long).aLong
        }
        params.containsName("step")?.also {
            step = (it.value as SqlValue.Int).anInt
        }
    }
}
