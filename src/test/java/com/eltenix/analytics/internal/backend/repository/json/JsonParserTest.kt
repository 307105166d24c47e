/*
 * Feeds JsonParser literal JSON answers and checks the typed results it builds. The answers cover
 * SDK config, identification, remote config with experiments, A/B offers and malformed text. The
 * stored forms of conditions, parameters and user properties are also read back. Each parse method
 * returns a result object instead of throwing, so bad input is checked by identity against the
 * error objects with assertSame. Robolectric runs the class so the org.json classes work as they
 * do on a device.
 */
package com.eltenix.analytics.internal.backend.repository.json

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.BackendUserDataError
import com.eltenix.analytics.internal.backend.repository.BackendUserDataRetry
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiments
import com.eltenix.analytics.internal.backend.repository.OfferErr
import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigErr
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.backend.repository.getConditions
import com.eltenix.analytics.internal.backend.repository.getParameters
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonParserTest {
    /**
     * One parser is shared by every test in the class.
     */
    private val parser = JsonParser()

    @Test
    fun sdkConfigIsReadWithDefaultsAndExclusions() {
        // countForRequest is left out, so it must keep the ConfigEntry default. The al exclusion
        // list is empty.
        val config = parser.parseConfig(
            """{"userCounting":true,"eventParamsCount":5,"timeForRequest":30,"exclude":{"ce":["bad"],"al":[]}}"""
        ) as ConfigEntry
        assertTrue(config.userCounting)
        assertEquals(5, config.eventParamsCount)
        assertEquals(30L, config.timeForRequest)
        assertEquals(ConfigEntry().countForRequest, config.countForRequest)
        assertTrue(config.isExcluded("ce", "bad"))
        assertFalse(config.isExcluded("ce", "good"))
        // An empty list under al makes isExcluded return true even for a null name.
        assertTrue(config.isExcluded("al", null))
        // toJson followed by fromJson must give an equal ConfigEntry, so the stored form
        // round-trips.
        assertEquals(config, ConfigEntry.fromJson(config.toJson()))
        // An empty object parses to the same config as setDefaultConfiguration().
        assertEquals(ConfigEntry.setDefaultConfiguration(), parser.parseConfig("{}"))
    }

    @Test
    fun identificationAnswerGivesIdsAndUserDataOrRetry() {
        val data = parser.parseBackendUserData(
            """{"eltenixId":42,"eltenixIdTimestamp":1000,"userData":{"created":5,"newUser":true,"pCount":2,"pSum":1.5}}"""
        ) as SummaryBackendData
        // The middle argument is null because the answer gives only eltenixId and
        // eltenixIdTimestamp.
        assertEquals(UserIdentifications(42, null, 1000), data.userIdentifications)
        assertEquals(5L, data.userData.created)
        assertEquals(true, data.userData.isNewUser)
        assertEquals(2L, data.userData.paymentsCount)
        // pSum 1.5 is compared with a delta of 0.0, so it must be exact.
        assertEquals(1.5, data.userData.paymentsSum!!, 0.0)
        // channel is absent from userData, so it stays null.
        assertNull(data.userData.channel)
        // An answer holding only retryAfter gives BackendUserDataRetry with that value, not user
        // data.
        assertEquals(BackendUserDataRetry(3000), parser.parseBackendUserData("""{"retryAfter":3000}"""))
    }

    @Test
    fun remoteConfigAnswerIsRead() {
        val config = parser.parseRemoteConfig(
            """{"remoteVersion":3,"experimentsVersion":5,"userProperties":{"country":"US"},
               "remoteParameters":{"difficulty":2},"defaultParameters":{"difficulty":1},"eltenixId":7,
               "experiments":[{"id":12,"completionDate":99,"isTesting":true,
                 "parameters":[{"key":"difficulty","values":{"A":1,"B":3}}],
                 "conditions":[{"code":"ce","searchPath":["name"],"conditionsType":"local",
                   "comparison":{"key":"==","value":"won"}}]}]}"""
        ) as RemoteConfig
        assertEquals(3L, config.remoteVersion)
        assertEquals(5L, config.experimentsVersion)
        assertEquals("US", config.userProperties?.country)
        // Parameter maps keep JSON numbers as Int, so maps with Int values compare equal.
        assertEquals(mapOf("difficulty" to 2), config.remoteParameters.parameters)
        assertEquals(mapOf("difficulty" to 1), config.defaultParameters.defaults)
        assertEquals(7L, config.summaryBackendData.userIdentifications.eltenixId)
        val experiment = config.abExperiments.single()
        assertEquals(12L, experiment.experimentId)
        assertEquals(99L, experiment.completionDate)
        assertTrue(experiment.isTesting)
        // values maps each group name to that group's value for the key.
        assertEquals(listOf(Parameter("difficulty", mapOf("A" to 1, "B" to 3))), experiment.parameters)
        // The local conditionsType becomes ConditionsType.LOCAL, and searchPath becomes a mutable
        // list.
        assertEquals(
            listOf(Condition("ce", mutableListOf("name"), ConditionsType.LOCAL, Comparison("==", "won"))),
            experiment.conditions
        )
    }

    @Test
    fun offerAnswerIsRead() {
        val offer = parser.parseAbTestOffer("""{"involvedExperiments":[{"id":3,"group":"A"}]}""") as InvolvedExperiments
        assertEquals(listOf(InvolvedExperiment(3, "A")), offer.involvedExperiments)
        // A missing involvedExperiments array gives an empty list, not OfferErr.
        assertEquals(emptyList<InvolvedExperiment>(), (parser.parseAbTestOffer("{}") as InvolvedExperiments).involvedExperiments)
    }

    @Test
    fun malformedAnswersGiveErrorResults() {
        // Both text that is not JSON and a string where a number is needed give ConfigErr.
        assertSame(ConfigErr, parser.parseConfig("not json"))
        assertSame(ConfigErr, parser.parseConfig("""{"eventParamsCount":"many"}"""))
        // A top-level array is not an object, so identification gives BackendUserDataError.
        assertSame(BackendUserDataError, parser.parseBackendUserData("[1]"))
        // An experiment holding only isTesting lacks the other fields, so the whole answer gives
        // RemoteConfigErr.
        assertSame(RemoteConfigErr, parser.parseRemoteConfig("""{"experiments":[{"isTesting":false}]}"""))
        // An involved experiment without a group makes the whole offer OfferErr.
        assertSame(OfferErr, parser.parseAbTestOffer("""{"involvedExperiments":[{"id":3}]}"""))
    }

    @Test
    fun storedConditionsParametersAndUserPropertiesReadBack() {
        val conditions = listOf(
            Condition("backend", mutableListOf("pCount"), ConditionsType.BACKEND, Comparison(">=", 1))
        )
        val parameters = listOf(Parameter("title", mapOf("A" to "x")))
        // getConditions writes the stored form, and parseConditionsParamFromBase must read it back
        // as an equal list.
        assertEquals(conditions, parser.parseConditionsParamFromBase(JSONArray(getConditions(conditions))))
        assertEquals(parameters, parser.parseExperimentsParam(JSONArray(getParameters(parameters))))
        val text = """{"country":"DE"}"""
        // The companion fromJson and the String constructor must read the same country.
        assertEquals(UserProperties.fromJson(text).country, UserProperties(text).country)
        assertEquals("DE", UserProperties(text).country)
    }
}
