package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import org.json.JSONArray

/**
 * Reads backend answers; a malformed answer gives the matching error result.
 */
internal interface IJsonParser {
    fun parseConfig(json: String): BackendConfig
    fun parseBackendUserData(json: String): BackendUserData
    fun parseRemoteConfig(json: String): RemoteConfigSealedClass
    fun parseAbTestOffer(json: String): AbTestOffer

    /** Conditions as Condition.toJson writes them; throws JSONException on a malformed item. */
    fun parseConditionsParamFromBase(array: JSONArray): List<Condition>

    /** Parameters as getParameters writes them; throws JSONException on a malformed item. */
    fun parseExperimentsParam(array: JSONArray): List<Parameter>
}
