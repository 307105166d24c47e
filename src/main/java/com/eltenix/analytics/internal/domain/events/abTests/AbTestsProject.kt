/*
 * Maps one stored A/B-test project row to and from the SQLite layer. getColumnsTypes lists the
 * four columns to select, init turns a selected row back into an object, and toList produces the
 * values to write, leaving out the _id column. updateData merges incoming parameters into the
 * current values by name and then copies the results back into the fields.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.getString
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class AbTestsProject(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var experimentsVersion: Long = 0,
    var userProperties: UserProperties? = null
) : DbModel() {

    companion object {
        private const val PROJECT_ID = "projectId"
        private const val VERSION = "version"
        private const val USER_PROPERTIES = "userProperties"

        fun getColumnsTypes(): List<SelectParameter> =
            listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter(PROJECT_ID, ColumnTypeLong),
                SelectParameter(VERSION, ColumnTypeLong),
                SelectParameter(USER_PROPERTIES, ColumnTypeStringOrNull),
            )

        /**
         * Each column is cast to the SqlValue subtype that getColumnsTypes declares for it, so a
         * mismatched type throws ClassCastException; a null userProperties column leaves
         * userProperties null.
         */
        fun init(records: SelectRecords): DbModel =
            AbTestsProject(
                (records.getEventValue("_id") as SqlValue.Long).aLong,
                (records.getEventValue(PROJECT_ID) as SqlValue.Long).aLong,
                (records.getEventValue(VERSION) as SqlValue.Long).aLong,
                (records.getEventValue(USER_PROPERTIES) as SqlValue.StringOrNull).string?.let { UserProperties.fromJson(it) }
            )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> =
        listOf(
            EventParam(PROJECT_ID, SqlValue.Long(projectId)),
            EventParam(VERSION, SqlValue.Long(experimentsVersion)),
            EventParam(USER_PROPERTIES, SqlValue.StringOrNull(userProperties?.getString())),
        )

    /**
     * Parameters whose names match none of projectId, version or userProperties are ignored. For
     * example, an incoming version of 5 over a current 3 replaces that entry in the list, so
     * experimentsVersion ends up as 5.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val currentParams = toList()
        eventParams.forEach { newParam ->
            currentParams.find { currentParam -> currentParam.name == newParam.name && currentParam.value != newParam.value }?.let {
                it.value = newParam.value
            }
        }
        currentParams.containsName(PROJECT_ID)?.let { projectId = (it.value as SqlValue.Long).aLong }
        currentParams.containsName(VERSION)?.let { experimentsVersion = (it.value as SqlValue.Long).aLong }
        // A null userProperties string keeps the existing userProperties rather than clearing it.
        currentParams.containsName(USER_PROPERTIES)?.let { param ->
            (param.value as SqlValue.StringOrNull).string?.let {
                userProperties = UserProperties(it)
            }
        }
    }
}
