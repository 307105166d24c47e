/*
 * Turns the backend's answer text into the SDK's result types. Each of the four methods that read
 * a whole answer runs inside one try, so a JSONException from any value is logged and replaced by
 * that method's error object. Remote config goes through parseExperiment into
 * parseExperimentsParam and parseConditionsParamFromBase, which do not catch, so one bad item
 * fails the whole answer. parseIdentifications and parseUserData serve both the user data and
 * remote config answers, and the three small extensions at the end treat an absent key like JSON
 * null.
 */
package com.eltenix.analytics.internal.backend.repository.json

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.AbTestOffer
import com.eltenix.analytics.internal.backend.repository.BackendUserData
import com.eltenix.analytics.internal.backend.repository.BackendUserDataError
import com.eltenix.analytics.internal.backend.repository.BackendUserDataRetry
import com.eltenix.analytics.internal.backend.repository.DefaultParameters
import com.eltenix.analytics.internal.backend.repository.IJsonParser
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiments
import com.eltenix.analytics.internal.backend.repository.OfferErr
import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigErr
import com.eltenix.analytics.internal.backend.repository.RemoteConfigSealedClass
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the backend's JSON answers. Optional keys that are absent or null take their defaults; a
 * value of the wrong type makes the whole answer an error.
 */
internal class JsonParser : IJsonParser {

    /**
     * Missing keys keep ConfigEntry's defaults; a wrong-typed value gives ConfigErr, which is
     * distinct from ConfigNoConnection for an unreachable backend.
     */
    override fun parseConfig(json: String): BackendConfig = try {
        ConfigEntry.fromJson(json)
    } catch (e: JSONException) {
        Logger.error("Can't read the SDK config", e)
        ConfigErr
    }

    override fun parseBackendUserData(json: String): BackendUserData = try {
        val obj = JSONObject(json)
        val retryAfter = obj.longOrNull("retryAfter")
        // A retryAfter value wins over everything else: {"retryAfter":30,"eltenixId":5} gives
        // BackendUserDataRetry(30), and the id is never read.
        if (retryAfter != null) BackendUserDataRetry(retryAfter)
        else SummaryBackendData(parseIdentifications(obj), parseUserData(obj.optJSONObject("userData")))
    } catch (e: JSONException) {
        Logger.error("Can't read the backend user data", e)
        BackendUserDataError
    }

    override fun parseRemoteConfig(json: String): RemoteConfigSealedClass = try {
        val obj = JSONObject(json)
        RemoteConfig().apply {
            // Absent or null versions are stored as 0.
            remoteVersion = obj.longOrNull("remoteVersion") ?: 0
            experimentsVersion = obj.longOrNull("experimentsVersion") ?: 0
            // Without a userProperties object the field stays null; a present one is turned back
            // into text for the UserProperties constructor.
            userProperties = obj.optJSONObject("userProperties")?.let { UserProperties(it.toString()) }
            // An absent or null section becomes an empty object, so fromJson always receives the
            // text of an object, {} at least.
            remoteParameters = RemoteParameters.fromJson(obj.objectOrEmpty("remoteParameters").toString())
            defaultParameters = DefaultParameters.fromJson(obj.objectOrEmpty("defaultParameters").toString())
            // A malformed experiment throws out of map, so one bad experiment turns the whole
            // answer into RemoteConfigErr rather than being skipped.
            abExperiments = obj.objects("experiments").map { parseExperiment(it) }
            summaryBackendData = SummaryBackendData(parseIdentifications(obj), parseUserData(obj.optJSONObject("userData")))
        }
    } catch (e: JSONException) {
        Logger.error("Can't read the remote config", e)
        RemoteConfigErr
    }

    override fun parseAbTestOffer(json: String): AbTestOffer = try {
        val obj = JSONObject(json)
        InvolvedExperiments().apply {
            // Each item needs both id and group; one missing either makes the whole offer
            // OfferErr, while an absent involvedExperiments gives an empty list.
            involvedExperiments = obj.objects("involvedExperiments").map {
                InvolvedExperiment(it.getLong("id"), it.getString("group"))
            }
        }
    } catch (e: JSONException) {
        Logger.error("Can't read the A/B test offer", e)
        OfferErr
    }

    override fun parseConditionsParamFromBase(array: JSONArray): List<Condition> =
        (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            // searchPath is optional; when it is absent or not an array the path is an empty list.
            val path = obj.optJSONArray("searchPath") ?: JSONArray()
            val typeName = obj.getString("conditionsType")
            val comparison = obj.getJSONObject("comparison")
            // A name for which getConditionType gives null is raised as JSONException so it is
            // handled like malformed JSON; the comparison value keeps whatever JSON type it has.
            Condition(
                eventCode = obj.getString("code"),
                searchPath = (0 until path.length()).map { path.getString(it) }.toMutableList(),
                conditionsType = ConditionsType.getConditionType(typeName)
                    ?: throw JSONException("Unknown conditionsType $typeName"),
                comparison = Comparison(comparison.getString("key"), comparison.get("value"))
            )
        }

    override fun parseExperimentsParam(array: JSONArray): List<Parameter> =
        (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            val values = obj.getJSONObject("values")
            // Values keep their raw JSON types, in the order keys() yields them; an empty values
            // object gives an empty map.
            Parameter(obj.getString("key"), values.keys().asSequence().associateWith { values.get(it) })
        }

    /**
     * An absent updateDate gives -1 while creationDate and completionDate give 0, and a null
     * isTesting gives false; only id is required.
     */
    private fun parseExperiment(obj: JSONObject) = AbTestsExperiment(
        experimentId = obj.getLong("id"),
        creationDate = obj.longOrNull("creationDate") ?: 0L,
        updateDate = obj.longOrNull("updateDate") ?: -1L,
        completionDate = obj.longOrNull("completionDate") ?: 0L,
        isTesting = if (obj.isNull("isTesting")) false else obj.getBoolean("isTesting"),
        parameters = parseExperimentsParam(obj.optJSONArray("parameters") ?: JSONArray()),
        conditions = parseConditionsParamFromBase(obj.optJSONArray("conditions") ?: JSONArray())
    )

    private fun parseIdentifications(obj: JSONObject) = UserIdentifications(
        obj.longOrNull("eltenixId"),
        obj.longOrNull("crossPlatformEltenixId"),
        obj.longOrNull("eltenixIdTimestamp")
    )

    private fun parseUserData(obj: JSONObject?): UserData {
        // A missing userData object gives a UserData with every field null.
        obj ?: return UserData()
        // Short wire keys map to longer field names, e.g. pCount to paymentsCount; the two sums
        // are read as Double and the other numbers as Long.
        return UserData(
            created = obj.longOrNull("created"),
            isNewUser = if (obj.isNull("newUser")) null else obj.getBoolean("newUser"),
            firstVersion = if (obj.isNull("firstVersion")) null else obj.getString("firstVersion"),
            payingCapacity = obj.longOrNull("pCapacity"),
            paymentsCount = obj.longOrNull("pCount"),
            paymentsSum = if (obj.isNull("pSum")) null else obj.getDouble("pSum"),
            sbsPaymentsCount = obj.longOrNull("sbsCount"),
            sbsPaymentsSum = if (obj.isNull("sbsSum")) null else obj.getDouble("sbsSum"),
            sbsStatus = obj.longOrNull("sbsStatus"),
            channel = obj.longOrNull("channel"),
            campaign = obj.longOrNull("campaign")
        )
    }

    /** isNull is true for an absent key and for JSON null. */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

    /**
     * A present value that is not an object throws JSONException.
     */
    private fun JSONObject.objectOrEmpty(key: String): JSONObject =
        if (isNull(key)) JSONObject() else getJSONObject(key)

    /**
     * Absent or null gives an empty list; a non-array value or a non-object item throws
     * JSONException.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> {
        if (isNull(key)) return emptyList()
        val array = getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}
