/*
 * Tests SuitableExperimentsService with one experiment, id 12, whose single condition is set per
 * test, and a matching state row for user 1. searchSuitableExperiments returns the ids of the
 * experiments whose condition holds. Event conditions are checked against the event passed in, and
 * audience conditions against the state set by updateActiveAudienceState. The static holds
 * compares a value with a Comparison, and version strings compare part by part.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.managers.AbTestManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuitableExperimentsServiceTest {

    /**
     * The experiment and its state share experimentId 12, and the state belongs to user 1 of
     * OneUserState, so the service has exactly one experiment to check.
     */
    private fun service(condition: Condition): SuitableExperimentsService {
        val experiment = AbTestsExperiment(idKey = 1, projectId = 1, experimentId = 12, conditions = listOf(condition))
        val state = AbTestsExperimentState(idKey = 1, userId = 1, experimentId = 12)
        return SuitableExperimentsService(OneUserState(), AbTestManager(), ListRepository(experiment), ListRepository(state))
    }

    /**
     * Builds a custom event named won whose parameters hold score, so the condition path
     * parameters, score reaches that number.
     */
    private fun scoreEvent(score: Int) =
        EventObject(userId = 1, code = "ce", eventJson = CustomEvent(2, 1L, "won", mapOf("score" to score), null).getJson())

    @Test
    fun eventConditionFollowsItsPathIntoEventsOfItsCode() {
        // The condition applies to events of code ce: the value at parameters.score must be at
        // least 5.
        val service = service(Condition("ce", mutableListOf("parameters", "score"), ConditionsType.LOCAL, Comparison(">=", 5)))

        // With no event, the condition has not been met yet, so nothing qualifies.
        assertEquals(emptyList<Long>(), service.searchSuitableExperiments(null))
        // 3 is below 5, so it fails; the 7 below qualifies experiment 12.
        assertEquals(emptyList<Long>(), service.searchSuitableExperiments(scoreEvent(3)))
        assertEquals(listOf(12L), service.searchSuitableExperiments(scoreEvent(7)))
        // A met event condition keeps its mark.
        assertEquals(listOf(12L), service.searchSuitableExperiments(null))
    }

    @Test
    fun audienceConditionIsCheckedAgainstTheAudienceState() {
        // Audience condition on di: country must be US or DE.
        val service = service(Condition("di", mutableListOf("country"), ConditionsType.LOCAL, Comparison("IN", JSONArray(listOf("US", "DE")))))
        fun audience(country: String) {
            // Clearing the audience marks first means each call is judged on the new state only,
            // so FR after US gives nothing again.
            service.removeAudienceCheckMarks()
            service.updateActiveAudienceState(AudienceLocalData(6.1, country, "en", null, 2), People(2, 0, null, null), null)
        }

        audience("FR")
        assertEquals(emptyList<Long>(), service.searchSuitableExperiments(null))
        audience("US")
        assertEquals(listOf(12L), service.searchSuitableExperiments(null))
        audience("FR")
        assertEquals(emptyList<Long>(), service.searchSuitableExperiments(null))
    }

    @Test
    fun versionsCompareByParts() {
        // As a version, 1.10 is above 1.9 because its second part 10 is above 9, even though 1.10
        // is smaller as a decimal.
        assertTrue(SuitableExperimentsService.holds("1.10", Comparison(">", "1.9")))
        // 1.2.0 is not below 1.2; the extra zero part does not make it smaller.
        assertFalse(SuitableExperimentsService.holds("1.2.0", Comparison("<", "1.2")))
    }
}
