/*
 * Picks the stored experiments the active user now qualifies for. A search takes the candidates
 * and marks their unchecked audience conditions against the audience state JSON. It marks the
 * conditions of the event's code when all of them hold on the event JSON, then keeps the
 * experiments whose conditions are all marked. Ids marked as processed are skipped until cleared,
 * and they live in memory only. The companion functions walk a search path to a value and compare
 * it with the condition's expected value.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsConditions
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AudienceKeys
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.AudienceState
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.helpfultools.VersionCompare
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A condition whose code is an AudienceKeys value is checked against the audience state (people
 * data under "pl"); any other is checked against events of its code, following its search path
 * into the event JSON. The conditions of one code must hold on the same event. A met condition
 * keeps its check mark, so event conditions met earlier still count; audience marks are removed
 * whenever the audience state changes.
 */
internal class SuitableExperimentsService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository
) : ISuitableExperimentsService {

    /**
     * Updated in place by updateActiveAudienceState, and replaced by a fresh one in
     * resetAudienceState.
     */
    private var audienceState = AudienceState()
    private val processedExperiments = mutableSetOf<Long>()

    private fun isAudience(condition: Condition) = AudienceKeys.getConditionType(condition.eventCode) != null

    /** The active project's unexpired experiments the active user may still join. */
    private fun candidates(): List<AbTestsExperiment> {
        val projectId = stateManager.getActiveProject().idKey
        val userId = stateManager.getActiveUser().idKey
        val runnable = (abTestExperimentsStateStorage.getAll(AbTestsExperimentState.getColumnsTypes()) as List<AbTestsExperimentState>)
            .filter { it.userId == userId && it.runAbility }
            .map { it.experimentId }
        val now = System.currentTimeMillis()
        return (abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>)
            .filter {
                // A completionDate of 0 means no end date; any other value ends eligibility at
                // that millisecond.
                it.projectId == projectId && runnable.contains(it.experimentId) &&
                        !processedExperiments.contains(it.experimentId) &&
                        (it.completionDate == 0L || now < it.completionDate)
            }
    }

    override fun searchSuitableExperiments(event: EventObject?): List<Long> {
        // An event whose JSON can't be parsed is logged and then handled like no event, so only
        // audience conditions are checked.
        val eventJson = event?.let {
            try {
                JSONObject(it.eventJson)
            } catch (e: JSONException) {
                Logger.error("[A/B-Test Module] Event [${it.code}] can't be read", e)
                null
            }
        }
        // Read once per search and shared by all candidates.
        val audienceJson = audienceState.json
        return candidates().filter { experiment ->
            experiment.conditions.filter { isAudience(it) && !it.isChecked }.forEach {
                // A condition coded with the PL key searches from the people object inside the
                // audience JSON; any other audience condition searches from the top level.
                val root = if (it.eventCode.equals(AudienceKeys.PL.value, true)) audienceJson.optJSONObject(AudienceKeys.PL.value) else audienceJson
                // An unmet audience condition stays unchecked and is tried again on the next
                // search.
                it.isChecked = holds(find(root, it.searchPath), it.comparison)
            }
            if (event != null && eventJson != null) {
                val eventConditions = experiment.conditions.filter { !isAudience(it) && it.eventCode == event.code }
                // All conditions of this code must hold on this one event. With level > 5 and
                // currency == gold, an event with level 6 and currency silver sets no mark, and
                // marks set by earlier events stay.
                if (eventConditions.isNotEmpty() && eventConditions.all { holds(find(eventJson, it.searchPath), it.comparison) }) {
                    eventConditions.forEach { it.isChecked = true }
                }
            }
            // An experiment with no conditions passes, since all on an empty list is true.
            experiment.conditions.all { it.isChecked }
        }.map { it.experimentId }
    }

    override fun getSuitableExperiments(): List<Long> = abTestManager.suitableExperiments

    override fun setSuitableExperiments(experiments: List<Long>?) {
        abTestManager.suitableExperiments = experiments ?: emptyList()
    }

    override fun markAsProcessed(experiments: List<Long>) {
        processedExperiments.addAll(experiments)
        // Processed ids also leave the list of experiments waiting for an offer.
        abTestManager.suitableExperiments = abTestManager.suitableExperiments - experiments.toSet()
    }

    override fun clearTemporaryProcessedExperiments() {
        processedExperiments.clear()
        // The search starts over, so event conditions met before count no longer.
        allConditions().forEach { it.isChecked = false }
    }

    override fun removeAudienceCheckMarks() {
        // Event marks are kept; only audience conditions will be checked again.
        allConditions().filter { isAudience(it) }.forEach { it.isChecked = false }
    }

    override fun updateActiveAudienceState(localData: AudienceLocalData, people: People, userData: UserData?) {
        audienceState.setAudienceLocalData(localData)
        audienceState.setPeopleEventData(people)
        audienceState.setBackendUserData(userData)
        audienceState.updateLifeTime()
    }

    override fun resetAudienceState() {
        audienceState = AudienceState()
    }

    override fun getAudienceStateLevel(): Int? = audienceState.userLevel

    /**
     * Counts candidates only; their conditions are not checked.
     */
    override fun hasLocalExperiments(): Boolean = candidates().isNotEmpty()

    private fun allConditions(): List<Condition> =
        (abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>).flatMap { it.conditions }

    companion object {
        /** The value at the path, or null where the path leads nowhere. */
        private fun find(root: Any?, path: List<String>): Any? {
            // For the path items, 0, id over {items:[{id:3}]} this gives 3. A step inside an array
            // that isn't a number gives null, as does any step past a plain value; an empty path
            // gives the root.
            var node = root
            for (step in path) {
                node = when (node) {
                    is JSONObject -> node.opt(step)
                    is JSONArray -> step.toIntOrNull()?.let { node.opt(it) }
                    else -> null
                }
            }
            // A JSON null counts as no value.
            return if (node == JSONObject.NULL) null else node
        }

        /** Whether the actual value meets the comparison; a missing value meets none. */
        internal fun holds(actual: Any?, comparison: Comparison): Boolean {
            // A missing value fails every comparison, NOT_IN and NOT_EQUALS included.
            actual ?: return false
            val expected = comparison.value
            return when (AbTestsConditions.contains(comparison.key)) {
                // A single expected value works as a one-item list, so IN with 4 means equals 4.
                AbTestsConditions.IN -> listed(expected).any { same(actual, it) }
                AbTestsConditions.NOT_IN -> listed(expected).none { same(actual, it) }
                AbTestsConditions.EQUALS -> same(actual, expected)
                AbTestsConditions.NOT_EQUALS -> !same(actual, expected)
                // Two numbers compare as doubles, so 5 and 5.0 are equal; anything else goes
                // through VersionCompare, and a null result fails the condition.
                AbTestsConditions.LESS -> order(actual, expected)?.let { it < 0 } ?: false
                AbTestsConditions.MORE -> order(actual, expected)?.let { it > 0 } ?: false
                AbTestsConditions.LESS_OR_EQUAL -> order(actual, expected)?.let { it <= 0 } ?: false
                AbTestsConditions.MORE_OR_EQUAL -> order(actual, expected)?.let { it >= 0 } ?: false
                // Both sides must read exactly true or false; TRUE or 1 give null and fail.
                AbTestsConditions.BOOLEAN -> actual.toString().toBooleanStrictOrNull()
                    ?.let { it == expected.toString().toBooleanStrictOrNull() } ?: false
                // A comparison key that AbTestsConditions doesn't know fails.
                null -> false
            }
        }

        private fun listed(value: Any): List<Any> = when (value) {
            is JSONArray -> (0 until value.length()).map { value.get(it) }
            is Collection<*> -> value.filterNotNull()
            else -> listOf(value)
        }

        /** Numbers compare as numbers, anything else as versions ("1.10" > "1.9"). */
        private fun order(a: Any, b: Any): Int? =
            if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
            else VersionCompare.compare(a.toString(), b.toString())

        /**
         * Numbers compare by value and mixed types by text: the string 5 equals the number 5, but
         * not the number 5.0, whose text is 5.0.
         */
        private fun same(a: Any, b: Any): Boolean =
            if (a is Number && b is Number) a.toDouble() == b.toDouble() else a.toString() == b.toString()
    }
}
