/*
 * Tests PeopleService, which keeps the active user's card of properties and turns its pending
 * changes into pl events through EventsService. Each test that generates events starts the
 * ActivityService first. peopleEvents reads the stored events back and keeps only the parameters
 * value of each pl event as text, so the expected strings check both what was sent and in what
 * order.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleServiceTest {
    private val fixture = ServicesFixture()
    private val activity = ActivityService(fixture.stateManager, fixture.repository("users"))
    private val people = PeopleService(
        fixture.stateManager, fixture.repository("peopleCards"),
        EventsService(fixture.stateManager, fixture.repository("events"), EventController()), activity
    )

    /**
     * Reads every stored event row, keeps those with code pl and returns the parameters value of
     * each as a JSON string.
     */
    private fun peopleEvents() = (fixture.repository("events").getAll(EventObject.getColumnsTypes()) as List<EventObject>)
        .filter { it.code == "pl" }.map { JSONObject(it.eventJson).get("parameters").toString() }

    @Test
    fun incrementsAddUpAndOnlyChangedKeysAreSentOnce() {
        activity.startActivity()
        people.setValue("name", PeopleParameterString("ann"))
        people.generatePeopleEvent(false)

        people.setValue("coins", PeopleParameterLong(1))
        // Increment adds to the stored value: 1 + 2 gives Long 3, and adding Double 0.5 turns the
        // value into Double 3.5.
        people.increment("coins", PeopleParameterLong(2))
        assertEquals(PeopleParameterLong(3), people.getValue("coins"))
        people.increment("coins", PeopleParameterDouble(0.5))
        assertEquals(PeopleParameterDouble(3.5), people.getValue("coins"))
        people.unset(listOf("name"))
        people.generatePeopleEvent(false)
        // The second generation follows the first with no change in between, so it sends nothing
        // and only two events are expected.
        people.generatePeopleEvent(false)

        // The second event holds only the keys changed since the first: coins with its final
        // value, and the unset name as null.
        assertEquals(listOf("""{"name":"ann"}""", """{"coins":3.5,"name":null}"""), peopleEvents())
    }

    @Test
    fun aClearedCardIsSentAsNullParameters() {
        var cleared = 0
        people.setOnClearedCard { cleared++ }
        activity.startActivity()
        people.setValue("name", PeopleParameterString("ann"))
        // Clearing calls the onClearedCard callback once and removes every property, so the next
        // event's parameters are null as a whole.
        people.clearCard()
        people.generatePeopleEvent(false)

        assertEquals(1, cleared)
        assertEquals(null, people.getValue("name"))
        assertEquals(listOf("null"), peopleEvents())
    }

    @Test
    fun aCardUpdatedWithNewJsonKeepsItsProperties() {
        // updateData gets the card's json as an array that holds one object of properties, plus
        // the list of changed keys. The new coins value replaces the old one.
        val card = PeopleCard(userId = 1, properties = mutableMapOf("coins" to PeopleParameterLong(1)))
        card.updateData(listOf(EventParam("json", SqlValue.String("""[{"coins":2}]""")), EventParam("changedKeys", SqlValue.String("""["coins"]"""))))
        assertEquals(mapOf("coins" to PeopleParameterLong(2)), card.properties)
        assertEquals(listOf("coins"), card.changedKeys)
    }
}
