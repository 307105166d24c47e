/*
 * Persists one A/B experiment as a database row: toList turns the fields into named SQL values,
 * getColumnsTypes describes the columns to select, init rebuilds an instance from a selected row,
 * and updateData merges new values into the current ones. The parameter and condition lists are
 * stored as strings, written by getParameters and getConditions and read back through JsonParser
 * as JSON arrays.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.getConditions
import com.eltenix.analytics.internal.backend.repository.getParameters
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray

internal class AbTestsExperiment(
    override var idKey: Long = -1L,
    var projectId: Long = -1L,
    var experimentId: Long = -1L,
    var creationDate: Long = 0,
    var updateDate: Long = -1L,
    var completionDate: Long = 0L,
    var isTesting: Boolean = false,
    var parameters: List<Parameter> = listOf(),
    var conditions: List<Condition> = listOf()
) :
    DbModel() {

    /**
     * Leaves out idKey, so the _id column is not written from here; updateData looks entries up by
     * name, so the order of this list does not matter to it.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("experimentId", SqlValue.Long(experimentId)),
            EventParam("creationDate", SqlValue.Long(creationDate)),
            EventParam("updateDate", SqlValue.Long(updateDate)),
            EventParam("completionDate", SqlValue.Long(completionDate)),
            EventParam("isTesting", SqlValue.Boolean(isTesting)),
            EventParam("parameters", SqlValue.String(getParameters(parameters))),
            EventParam("conditions", SqlValue.String(getConditions(conditions)))
        )
    }

    /**
     * Starts from a snapshot of the current fields, lets each incoming param overwrite the entry
     * with the same name, then reloads every field from the merged list. For example, passing only
     * isTesting=true keeps all other fields as they were, and names that toList does not produce
     * are ignored.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { par ->
            params.firstOrNull { it.name == par.name && it.value != par.value }?.value = par.value
        }
        // Each cast assumes the incoming value has the same SqlValue subtype as the field; a
        // mismatch throws ClassCastException, and any fields assigned before it stay updated.
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName("experimentId")?.let { experimentId = (it.value as SqlValue.Long).aLong }
        params.containsName("creationDate")?.let { creationDate = (it.value as SqlValue.Long).aLong }
        params.containsName("updateDate")?.let { updateDate = (it.value as SqlValue.Long).aLong }
        params.containsName("completionDate")?.let { completionDate = (it.value as SqlValue.Long).aLong }
        params.containsName("isTesting")?.let { isTesting = (it.value as SqlValue.Boolean).aBoolean }
        params.containsName("parameters")
            ?.let { parameters = getAbTestsParameter((it.value as SqlValue.String).string) }
        params.containsName("conditions")
            ?.let { conditions = getAbTestsCondition((it.value as SqlValue.String).string) }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    companion object {
        /**
         * Unlike toList, this includes _id as the first column, which init reads into idKey.
         */
        fun getColumnsTypes(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("experimentId", ColumnTypeLong),
                SelectParameter("creationDate", ColumnTypeLong),
                SelectParameter("updateDate", ColumnTypeLong),
                SelectParameter("completionDate", ColumnTypeLong),
                SelectParameter("isTesting", ColumnTypeBoolean),
                SelectParameter("parameters", ColumnTypeString),
                SelectParameter("conditions", ColumnTypeString)
            )
        }

        /**
         * Expects a row selected with getColumnsTypes; each value is cast to the type listed
         * there, and the arguments follow the constructor's parameter order.
         */
        fun init(records: SelectRecords): DbModel {
            return AbTestsExperiment(
                (records.getEventValue("_id") as SqlValue.Long).aLong,
                (records.getEventValue("projectId") as SqlValue.Long).aLong,
                (records.getEventValue("experimentId") as SqlValue.Long).aLong,
                (records.getEventValue("creationDate") as SqlValue.Long).aLong,
                (records.getEventValue("updateDate") as SqlValue.Long).aLong,
                (records.getEventValue("completionDate") as SqlValue.Long).aLong,
                (records.getEventValue("isTesting") as SqlValue.Boolean).aBoolean,
                getAbTestsParameter((records.getEventValue("parameters") as SqlValue.String).string),
                getAbTestsCondition((records.getEventValue("conditions") as SqlValue.String).string)
            )
        }

        private fun getAbTestsCondition(conditions: String): List<Condition> {
            // A new JsonParser is created on each call, and malformed text makes the JSONArray
            // constructor throw JSONException.
            return JsonParser().parseConditionsParamFromBase(JSONArray(conditions))
        }

        private fun getAbTestsParameter(parameters: String): List<Parameter> {
            return JsonParser().parseExperimentsParam(JSONArray(parameters))
        }
    }
}
