/*
 * Checks the validation rules for custom events, payments and people parameters, and the exclusion
 * lookup. Validator keeps its config as shared state, and updateConfig changes the limits and
 * exclusions that the rule objects apply. Tests that change the config rely on the reset after
 * each test so that other tests see the defaults.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorRulesTest {

    @After
    fun resetConfig() = Validator.updateConfig(ConfigEntry.setDefaultConfiguration())

    @Test
    fun customEventKeepsValidParametersUpToTheConfigLimit() {
        // An empty name and a 73-character name are both rejected with null.
        assertNull(ValidatorRules.validateCustomEvent("", mapOf()))
        assertNull(ValidatorRules.validateCustomEvent("x".repeat(73), mapOf()))

        Validator.updateConfig(ConfigEntry(eventParamsCount = 2))
        // Of the six parameters, "a" and "c" are kept; the empty key, the null key and the list
        // value are dropped, and "d" falls past the limit of 2.
        val data = ValidatorRules.validateCustomEvent(
            "win",
            linkedMapOf("a" to 1, "" to 2, null to 3, "b" to listOf(1), "c" to "text", "d" to true)
        )
        assertEquals("win", data!!.name)
        assertEquals(mapOf("a" to 1, "c" to "text"), data.params)
    }

    @Test
    fun paymentNeedsPositivePriceAndCurrencyCode() {
        // Each of these four calls is rejected: zero price, NaN price, lowercase currency code, or
        // empty order id.
        assertNull(ValidatorRules.validatePayment("rp", "order", 0.0, "gem", "USD"))
        assertNull(ValidatorRules.validatePayment("rp", "order", Double.NaN, "gem", "USD"))
        assertNull(ValidatorRules.validatePayment("rp", "order", 1.5, "gem", "usd"))
        assertNull(ValidatorRules.validatePayment("rp", "", 1.5, "gem", "USD"))
        assertEquals(
            ValidatorRules.PaymentData("order", 1.5, "gem", "USD"),
            ValidatorRules.validatePayment("rp", "order", 1.5, "gem", "USD")
        )
    }

    @Test
    fun peopleSetChecksKeyValueAndReservedType() {
        assertNull(PeopleValidatorRules.validateSet("set", "", PeopleParameterString("v")))
        // Infinite numbers and 256-character strings are rejected as values.
        assertNull(PeopleValidatorRules.validateSet("set", "k", PeopleParameterDouble(Double.POSITIVE_INFINITY)))
        assertNull(PeopleValidatorRules.validateSet("set", "k", PeopleParameterString("v".repeat(256))))
        assertEquals("k", PeopleValidatorRules.validateSet("set", "k", PeopleParameterString("v"))!!.key)
        // The Cheater reserved key accepts a boolean but refuses a string.
        assertFalse(PeopleValidatorRules.validateReservedValueType(PeopleReservedKeys.Cheater, PeopleParameterString("yes")))
        assertTrue(PeopleValidatorRules.validateReservedValueType(PeopleReservedKeys.Cheater, PeopleParameterBoolean(true)))
        // Unset drops the empty key and the repeated "a", keeping one "a".
        assertEquals(listOf("a"), PeopleValidatorRules.validateUnset("unset", listOf("a", "", "a")))
    }

    @Test
    fun exclusionFollowsTheConfig() {
        // Under the default config nothing is excluded.
        assertFalse(Validator.isExcluded("al", null))

        // "al" maps to an empty list, so the whole event is excluded; "ce" excludes only the
        // listed name; "tr" matches the number 3 against "3"; "rp" has no entry, so it is not
        // excluded.
        Validator.updateConfig(ConfigEntry(exclude = mapOf("al" to listOf(), "ce" to listOf("cheat"), "tr" to listOf("3"))))
        assertTrue(Validator.isExcluded("al", null))
        assertTrue(Validator.isExcluded("ce", "cheat"))
        assertFalse(Validator.isExcluded("ce", "win"))
        assertTrue(Validator.isExcluded("tr", 3))
        assertFalse(Validator.isExcluded("rp", null))
    }
}
