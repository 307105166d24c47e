package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.backend.repository.CountryFilter
import com.eltenix.analytics.internal.backend.repository.json.ExperimentParameterParser
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.ABTestExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ABTestExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.ABTestProject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentInvolvement
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionRecord
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualType
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleCardMapper
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.reports.ReportPackage
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.sqlite.RemovePattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps an in-memory list of DbModel rows in front of IDatabase for one table. getAll picks the
 * model type by tableName.
 */
internal open class Repository(val tableName: String, val database: IDatabase) : IRepository {
    /**
     * An empty cache is taken to mean "not loaded yet", so getAll and insert read the table
     * whenever it is empty.
     */
    internal var cache: ArrayList<DbModel> = arrayListOf()

    override fun delete(
        dbModels: List<DbModel>,
        whereValues: List<EventParam>,
        removerPattern: RemovePattern
    ): Int? {
        // EXCEPT_ONE keeps in the cache only entries whose idKey matches. Each model filters what
        // the previous one left, so models with two different idKeys leave the cache empty.
        if (removerPattern == RemovePattern.EXCEPT_ONE) {
            dbModels.forEach {
                val newCache =
                    cache.filter { tempCache -> tempCache.idKey == it.idKey }
                cache.clear()
                cache.addAll(newCache)
            }
        } else {
            // Removes at most one cached entry per model, the first whose idKey matches.
            dbModels.forEach {
                cache.toList().firstOrNull { tempCache -> tempCache.idKey == it.idKey }
                    ?.let { dbModel -> cache.remove(dbModel) }
            }
        }
        // The cache has already been changed when this runs, and the database result is returned
        // unchanged.
        return database.delete(
            tableName,
            whereValues,
            removerPattern
        )
    }

    override fun deleteAll() {
        // Clearing the cache makes the next getAll reload from the database.
        cache.clear()
        database.delete(
            tableName,
            listOf(),
            RemovePattern.JEST_ONE
        )
    }

    /**
     * Queries the database only while the cache is empty, so selectParameter takes effect on that
     * first load alone. Later calls return the cache as it is, whatever parameters are passed. An
     * empty table is queried again on every call.
     */
    override fun getAll(selectParameter: List<SelectParameter>): List<DbModel> {
        // Builds the model matching this repository's table from each stored record.
        if (cache.size == 0) database.select(
            tableName,
            selectParameter,
            listOf()
        ).forEach {
            cache.add(
                when (tableName) {
                    "projects" -> {
                        Project.init(it)
                    }
                    "users" -> {
                        User.init(it)
                    }
                    "deviceIdentifiers" -> {
                        DeviceIdentifiers.init(it)
                    }
                    "events" -> {
                        EventObject.init(it)
                    }
                    "reports" -> {
                        val reportPackages = arrayListOf<ReportPackage>()
                        // A null packagesJson leaves reportPackages empty and is passed on to
                        // Report as null.
                        val packagesJson = (it["packagesJson"] as SqlValue.StringOrNull).value
                        packagesJson?.let { value ->
                            val packages = JSONObject(value).getJSONArray("packages")
                            for (index in 0 until packages.length()) {
                                val item = packages.get(index) as JSONObject
                                // Each field is read on its own, so a missing or mistyped key only
                                // logs and falls back. The fallbacks are "" for language,
                                // sdkVersion and engine, 0 for sdkCodeVersion, and null for
                                // appVersion, appBuildVersion, bundle and events. A JSON null is
                                // JSONObject.NULL rather than a String, so the cast fails and it
                                // also falls back with a log.
                                val language = try {
                                    item.get("language") as String
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    ""
                                }
                                val appVersion = try {
                                    item.get("appVersion") as String?
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    null
                                }
                                val appBuildVersion = try {
                                    item.get("appBuildVersion") as String?
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    null
                                }
                                val sdkVersion = try {
                                    item.get("sdkVersion") as String
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    ""
                                }
                                val sdkCodeVersion = try {
                                    item.getLong("sdkCodeVersion")
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    0L
                                }
                                val engine = try {
                                    item.get("engine") as String
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    ""
                                }

                                val installationSource = try {
                                    // isNull is true for both a missing key and a JSON null, so
                                    // either gives "" without logging.
                                    if (!item.isNull("installationSource")) item.get("installationSource") as String else ""
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    ""
                                }

                                val bundle = try {
                                    item.get("bundle") as String?
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    null
                                }

                                val events = try {
                                    item.getJSONArray("events")
                                        .let { jArray ->
                                            val eventsList = arrayListOf<String>()
                                            for (i in 0 until jArray.length()) {
                                                // toString keeps non-string elements as their JSON
                                                // text instead of failing.
                                                eventsList.add(jArray.get(i).toString())
                                            }
                                            eventsList
                                        }
                                } catch (exc: Exception) {
                                    Logger.error("", exc)
                                    null
                                }

                                reportPackages.add(
                                    ReportPackage(
                                        language,
                                        appVersion,
                                        appBuildVersion,
                                        sdkVersion,
                                        sdkCodeVersion,
                                        bundle,
                                        engine,
                                        installationSource,
                                        events
                                    )
                                )
                            }
                        }
                        Report(
                            (it["_id"] as SqlValue.Long).value,
                            (it["userId"] as SqlValue.Long).value,
                            packagesJson,
                            reportPackages,
                            (it["uuid"] as SqlValue.String).value
                        )
                    }
                    "currencyAccrualResources" -> {
                        CurrencyAccrualResource(
                            (it["_id"] as SqlValue.Long).value,
                            (it["userId"] as SqlValue.Long).value,
                            getAccrualType((it["type"] as SqlValue.Long).value),
                            (it["name"] as SqlValue.String).value,
                            (it["amount"] as SqlValue.Long).value,
                            (it["source"] as SqlValue.String).value,
                            (it["timestamp"] as SqlValue.Long).value
                        )
                    }
                    "levelResource" -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        val type = (it["type"] as SqlValue.Long).value
                        LevelResource(
                            id,
                            userId,
                            CurrencyAccrualType.values()
                                .first { v -> v.code == type },
                            (it["name"] as SqlValue.String).value,
                            (it["amount"] as SqlValue.Long).value
                        )
                    }
                    "paymentMarks" -> {
                        PaymentMark(
                            (it["_id"] as SqlValue.Long).value,
                            (it["projectId"] as SqlValue.Long).value,
                            (it["orderId"] as SqlValue.String).value
                        )
                    }
                    "tutorialMarkEntry" -> {
                        TutorialMark(
                            (it["_id"] as SqlValue.Long).value,
                            (it["userId"] as SqlValue.Long).value,
                            (it["step"] as SqlValue.Int).value
                        )
                    }
                    "peopleCards" -> {
                        val json = (it["json"] as SqlValue.String).value
                        val changedKeysJson = (it["changedKeys"] as SqlValue.String).value
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        val properties = PeopleCardMapper.map(json)
                        val changedKeys = arrayListOf<String>()
                        // An empty string means no changed keys. Otherwise the value is a JSON
                        // array whose elements must all be strings, or the cast throws.
                        if (changedKeysJson != "") JSONArray(changedKeysJson).let { array ->
                            for (index in 0 until array.length()) {
                                changedKeys.add(array.get(index) as String)
                            }
                        }
                        PeopleCard(
                            id, userId, json, properties,
                            changedKeys,
                            (it["updated"] as SqlValue.Boolean).value,
                            (it["cleared"] as SqlValue.Boolean).value
                        )
                    }
                    "sdkTools" -> {
                        SdkTools.init(it)
                    }
                    "elteNixUuid" -> {
                        ElteNixUuid.init(it)
                    }
                    "subscriptions" -> {
                        SubscriptionRecord(
                            (it["_id"] as SqlValue.Long).value,
                            (it["projectId"] as SqlValue.Long).value,
                            (it["alreadySendRestoreEvent"] as SqlValue.Boolean).value
                        )
                    }
                    "abTestProject" -> {
                        ABTestProject(
                            (it["_id"] as SqlValue.Long).value,
                            (it["projectId"] as SqlValue.Long).value,
                            (it["version"] as SqlValue.Long).value,
                            (it["userProperties"] as SqlValue.StringOrNull).value?.run {
                                try {
                                    CountryFilter(JSONObject(this).getString("country"))
                                } catch (exc: JSONException) {
                                    Logger.error(
                                        "When trying to get json string from \n\t[${this}] object\n" +
                                                "an Error has occurred:", exc
                                    )
                                    null
                                }
                            }
                        )
                    }
                    "abTestExperiments" -> {
                        ABTestExperiment(
                            id = (it["_id"] as SqlValue.Long).value,
                            projectId = (it["projectId"] as SqlValue.Long).value,
                            experimentId = (it["experimentId"] as SqlValue.Long).value,
                            creationDateInMilliseconds = (it["creationDate"] as SqlValue.Long).value,
                            updateDateInMilliseconds = (it["updateDate"] as SqlValue.Long).value,
                            completionDateInMilliseconds = (it["completionDate"] as SqlValue.Long).value,
                            isTesting = (it["isTesting"] as SqlValue.Boolean).value,
                            parameters = ExperimentParameterParser().parse(JSONArray((it["parameters"] as SqlValue.String).value)),
                            conditions = ABTestExperiment.parseConditions(
                                (it["conditions"] as SqlValue.String).value
                            )
                        )
                    }
                    "abTestExperimentsState" -> {
                        ABTestExperimentState(
                            (it["_id"] as SqlValue.Long).value,
                            (it["userId"] as SqlValue.Long).value,
                            (it["experimentId"] as SqlValue.Long).value,
                            (it["runAbility"] as SqlValue.Boolean).value,
                            (it["involvement"] as SqlValue.StringOrNull).value?.let { involvementObject ->
                                try {
                                    JSONObject(involvementObject).let { json ->
                                        ExperimentInvolvement(
                                            json.getLong("id"),
                                            json.getString("group")
                                        )
                                    }
                                } catch (e: JSONException) {
                                    Logger.error("EventExperiment", e)
                                    null
                                }
                            }
                        )
                    }
                    else -> {
                        // Thrown only once the select returns a row, so an unknown table name with
                        // no rows yields an empty list.
                        throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
                    }
                }
            )
        }
        // Returns the cache list itself, not a copy, so callers see later inserts and deletes in
        // it.
        return cache
    }

    override fun insert(dbModel: DbModel) {
        if (cache.size == 0) {
            // Loads the stored rows first while the cache is empty. Otherwise the new model would
            // be the only cached entry, and since getAll reads the database only when the cache is
            // empty, the stored rows would never be loaded.
            getAll((dbModel.modelColumnsTypes))
        }
        // The key returned by the database insert is set before caching, so the cached model
        // carries it.
        dbModel.updateKey(database.insert(tableName, dbModel.toList()))
        cache.add(dbModel)
    }

    override fun update(whereValues: List<EventParam>, db: DbModel): Int? {
        val id = database.update(tableName, whereValues, db.toList())
        // The lookup relies on the model's equals. The database update above has already run even
        // when the model is not cached, and the caller then gets -1 instead of the database
        // result.
        val index = cache.indexOf(db)
        return if (index != -1) {
            db.updateData(db.toList())
            cache[index] = db
            id
        } else {
            -1
        }
    }
}
