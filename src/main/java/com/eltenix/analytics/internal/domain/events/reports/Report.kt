/*
 * Report is a database row that carries a user id, a uuid and a list of packages. init turns a
 * selected row into a Report by parsing packagesJson as an object whose "packages" array is
 * decoded element by element. toList gives the column values to write, and updateData merges
 * changed column values back into the fields. getJson and getJsonObject both rebuild the
 * {"packages": [...]} shape from the in-memory packages list, not from packagesJson.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

internal class Report(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var packagesJson: String? = null,
    val packages: MutableList<Package>,
    var uuid: String = UUID.randomUUID().toString()
) : DbModel(),
    IEncodable {

    var appKey: String? = null
    var identifiers: Identifiers? = null

    companion object {
        /**
         * These are the column names and types used to select a report. _id is read together with
         * the three columns that toList writes.
         */
        fun getColumnsTypes(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),

                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("packagesJson", ColumnTypeStringOrNull),
                SelectParameter("uuid", ColumnTypeString)
            )
        }

        fun init(records: SelectRecords): DbModel {

            // A null packagesJson yields a Report with an empty packages list. A non-null string
            // with no "packages" array makes getJSONArray throw.
            val rawPackages = (records.getEventValue("packagesJson") as SqlValue.StringOrNull).string
            val packages: MutableList<Package> = mutableListOf()

            rawPackages?.also {
                val packagesArray = JSONObject(it).getJSONArray("packages")
                for (i in 0 until packagesArray.length()) {
                    packages.add(
                        Package.decode(packagesArray.get(i) as JSONObject)
                    )
                }
            }

            return Report(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,

                userId = (records.getEventValue("userId") as SqlValue.Long).aLong,
                packagesJson = rawPackages,
                packages = packages,
                uuid = (records.getEventValue("uuid") as SqlValue.String).string
            )
        }
    }

    /**
     * _id is not part of these values. packagesJson is written exactly as it is held and is not
     * rebuilt from packages.
     */
    override fun toList(): List<EventParam> =
        listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("packagesJson", SqlValue.StringOrNull(packagesJson)),
            EventParam("uuid", SqlValue.String(uuid))
        )

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * With two packages this returns {"packages":[{...},{...}]}, and with none it returns
     * {"packages":[]}. Any package with an event string that is not valid JSON makes encode throw.
     */
    override fun getJson(): String {
        val json = JSONObject()
        val array = JSONArray()
        packages.forEach {
            array.put(it.encode())
        }
        json.accumulate("packages", array)
        return json.toString()
    }

    @Throws(JSONException::class)
    fun getJsonObject(): JSONObject {
        val array = JSONArray()
        packages.forEach {
            array.put(it.encode())
        }
        val json = JSONObject()
        json.accumulate("packages", array)
        return json
    }

    override val code: String = ""

    override fun updateData(eventParams: List<EventParam>) {
        // Apply changed values to this model's params, then read them back into the fields
        val params = toList()
        // A param changes only when its name matches and its value differs, so names that toList
        // does not produce, such as _id, are ignored. For example, if userId is 3 and the incoming
        // userId is 5, the userId param is set to 5 and then copied into the field below.
        eventParams.forEach { param ->
            params.firstOrNull { it.name == param.name && it.value != param.value }?.also {
                it.value = param.value
            }
        }

        // The fields are read back from the local params list, because toList builds fresh
        // EventParam objects and changing them does not affect this model by itself.
        params.containsName("userId")?.apply {
            userId = (value as SqlValue.Long).aLong
        }
        params.containsName("packagesJson")?.apply {
            packagesJson = (value as SqlValue.StringOrNull).string
        }
        params.containsName("uuid")?.apply {

            uuid = (value as SqlValue.String).string
        }
    }
}
