/*
 * Holds one user's A/B configuration for a project and converts it to and from database rows. The
 * companion's getColumnsTypes describes the six columns that are read back. init turns a
 * SelectRecords row into an instance by casting each column and parsing the two JSON columns
 * through DefaultParameters and RemoteParameters. toList goes the other way and produces the
 * column values to write, without _id. updateData reuses toList as a scratch row, applies changed
 * values by name, then reloads every field from that row.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.DefaultParameters
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

// ---------------------------------------------------------------------
//
// Represents the underlying A/B parameters of a project for a specific user.
// [projectId] the unique identifier of this project.
// [userId] the unique identifier to identify the user.
// [remoteVersion] the version of the current parameters.
// [defaults] the default variables
// [parameters] the remote variables
//
// ---------------------------------------------------------------------
data class RemoteConfigParameters(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var userId: Long = -1,
    var remoteVersion: Long = 0,
    var defaults: Map<String, Any> = mapOf(),
    var parameters: Map<String, Any> = mapOf()
) : DbModel() {

    companion object {

        /**
         * Includes _id, unlike toList, so a selected row carries its key back into idKey.
         */
        fun getColumnsTypes(): List<SelectParameter> =
            mutableListOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("remoteVersion", ColumnTypeLong),
                SelectParameter("defaults", ColumnTypeString),
                SelectParameter("parameters", ColumnTypeString)
            )

        /**
         * Each column must hold the SqlValue subtype cast here, since any other subtype makes the
         * as cast throw ClassCastException. The two JSON strings are parsed after the casts, and
         * only their maps are kept.
         */
        fun init(records: SelectRecords): DbModel {
            val defaultsJson = (records.getEventValue("defaults") as SqlValue.String).string
            val parametersJson = (records.getEventValue("parameters") as SqlValue.String).string
            val _id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val remoteVersion = (records.getEventValue("remoteVersion") as SqlValue.Long).aLong
            val defaults = DefaultParameters.fromJson(defaultsJson)
            val parameters = RemoteParameters.fromJson(parametersJson)
            return RemoteConfigParameters(
                _id, projectId, userId, remoteVersion, defaults.defaults, parameters.parameters
            )
        }
    }

    /**
     * Map fields are stored as JSON text made by the DefaultParameters and RemoteParameters
     * wrappers, which is the form that init and updateData parse back.
     */
    override fun toList(): List<EventParam> {
        return mutableListOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("remoteVersion", SqlValue.Long(remoteVersion)),
            EventParam("defaults", SqlValue.String(DefaultParameters(defaults).toString())),
            EventParam("parameters", SqlValue.String(RemoteParameters(parameters).toString()))
        )
    }

    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        // Only entries whose name matches one of the five columns from toList are changed, and
        // other names, such as _id, are ignored. With remoteVersion at 2, passing remoteVersion as
        // SqlValue.Long(3) replaces that entry's value.
        eventParams.forEach { eventParam ->
            list.find { element ->
                element.name == eventParam.name
                        && element.value != eventParam.value
            }?.apply {
                value = eventParam.value
            }
        }
        // Every field is reassigned from the row, not just the changed ones. In the example
        // remoteVersion becomes 3, while defaults and parameters are rebuilt by a JSON round trip
        // of their own current values.
        list.containsName("projectId")?.apply {
            projectId = (value as SqlValue.Long).aLong
        }
        list.containsName("userId")?.apply {
            userId = (value as SqlValue.Long).aLong
        }
        list.containsName("remoteVersion")?.apply {
            remoteVersion = (value as SqlValue.Long).aLong
        }
        list.containsName("defaults")?.apply {
            defaults = DefaultParameters.fromJson((value as SqlValue.String).string).defaults
        }
        list.containsName("parameters")?.apply {
            parameters = RemoteParameters.fromJson((value as SqlValue.String).string).parameters
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }
}
