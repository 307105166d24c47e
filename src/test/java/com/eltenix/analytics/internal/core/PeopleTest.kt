/*
 * Changes the user card through the people proxy and checks the pl events sent after each step:
 * set and increment, unset, then clearUser, which also empties the card. Reserved keys are tested
 * separately and must produce their own ch and tstr events.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The user card keeps its values and sends the changed keys in `pl`; reserved keys send their marks. */
class PeopleTest : CoreTestBase() {

    @Test
    fun cardChangesGoOutAsPeopleEvents() {
        val people = core.peopleProxy
        people.setValue("setValue", "age", PeopleParameterLong(30))
        // increment adds 5 to the stored 30, so both the read value and the sent age are 35.
        people.increment("increment", "age", PeopleParameterLong(5))
        people.setValue("setValue", "vip", PeopleParameterBoolean(true))
        var value: PeopleParameter? = null
        people.getValue("getValue", "age") { value = it }
        send()
        assertEquals(PeopleParameterLong(35), value)
        // Only the last pl event is checked, and it holds both changed keys.
        assertEquals("""{"age":35,"vip":true}""", sent("pl").last().getJSONObject("parameters").toString())

        people.unset("unset", listOf("age"))
        send()
        // unset sends the key with a JSON null value.
        assertTrue(sent("pl").last().getJSONObject("parameters").isNull("age"))

        people.clearUser("clearUser")
        send()
        // clearUser sends parameters as JSON null, and afterwards the card no longer holds vip.
        assertEquals(JSONObject.NULL, sent("pl").last().get("parameters"))
        people.getValue("getValue", "vip") { value = it }
        drain()
        assertEquals(null, value)
    }

    @Test
    fun reservedKeysSendCheaterAndTesterMarks() {
        // Cheater set through setValue still sends a ch mark. tester set through setReservedValue
        // sends tstr.
        core.peopleProxy.setValue("setValue", "Cheater", PeopleParameterBoolean(true))
        core.peopleProxy.setReservedValue("setReservedValue", "tester", PeopleParameterBoolean(true))
        send()
        assertTrue(sent("ch").single().getBoolean("cheater"))
        assertTrue(sent("tstr").single().getBoolean("tester"))
    }
}
