/*
 * Converts one experiment state row to and from SQLite values. toList gives the columns to write,
 * getColumnsTypes names the columns and types to read, and init builds an instance from a selected
 * record. updateData lays a partial list of new values over the current fields. The involvement
 * marker is carried as JSON text in a nullable string column.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of "abTestExperimentsState": whether a user may still enter an experiment (runAbility) and
 * the group the user was put in (involvement, stored as ExperimentMarker JSON).
 */
data class AbTestsExperimentState(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var experimentId: Long = -1,
    var runAbility: Boolean = true,
    var involvement: ExperimentMarker? = null
) : DbModel() {

    /**
     * idKey is left out, so _id is never written from here; a null involvement is written as a
     * null string, not as JSON text.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("experimentId", SqlValue.Long(experimentId)),
        EventParam("runAbility", SqlValue.Boolean(runAbility)),
        EventParam("involvement", SqlValue.StringOrNull(involvement?.toJson()?.toString()))
    )

    override fun updateData(eventParams: List<EventParam>) {
        // Works on a fresh list built from the current fields; names in eventParams that match no
        // column here are ignored.
        val params = toList()
        eventParams.forEach { newItem ->
            params.find { newItem.name == it.name && it.value != newItem.value }?.apply { value = newItem.value }
        }
        // Every column is read back, changed or not, so a list holding only runAbility=false
        // changes runAbility and leaves userId, experimentId and involvement as they were; a value
        // of another SqlValue kind under a known name fails here with ClassCastException.
        params.containsName("userId")?.let { userId = (it.value as SqlValue.Long).aLong }
        params.containsName("experimentId")?.let { experimentId = (it.value as SqlValue.Long).aLong }
        params.containsName("runAbility")?.let { runAbility = (it.value as SqlValue.Boolean).aBoolean }
        // involvement is parsed again from its own JSON even when no new value was given for it.
        params.containsName("involvement")?.let {
            involvement = ExperimentMarker.fromJson((it.value as SqlValue.StringOrNull).string)
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        // The names and types here are the ones init reads back; _id is listed for reads although
        // toList does not write it.
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("experimentId", ColumnTypeLong),
            SelectParameter("runAbility", ColumnTypeBoolean),
            SelectParameter("involvement", ColumnTypeStringOrNull)
        )

        // The arguments follow the constructor order: idKey, userId, experimentId, runAbility,
        // involvement.
        fun init(records: SelectRecords): DbModel = AbTestsExperimentState(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("experimentId") as SqlValue.Long).aLong,
            (records.getEventValue("runAbility") as SqlValue.Boolean).aBoolean,
            ExperimentMarker.fromJson((records.getEventValue("involvement") as SqlValue.StringOrNull).string)
        )
    }
}
