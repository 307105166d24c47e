package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.logger.Logger

/**
 * Basic checks shared by the rules, and the limits and exclusions of the SDK config. Until a
 * config arrives, the default one applies. Each failed check logs why.
 */
internal object Validator {

    @Volatile
    var config: ConfigEntry = ConfigEntry.setDefaultConfiguration()
        private set

    /** Applies a newly received (or restored) SDK config. */
    fun updateConfig(config: ConfigEntry) {
        this.config = config
    }

    /**
     * True when the config excludes events of [code]: all of them (an empty name list) or those
     * whose name (compared as text) is listed.
     */
    fun isExcluded(code: String, name: Any?): Boolean {
        val excluded = config.isExcluded(code, name?.toString())
        if (excluded) Logger.info("The event [$code${name?.let { " $it" } ?: ""}] is excluded by the SDK config")
        return excluded
    }

    fun fail(method: String, reason: String) {
        Logger.error("In the $method method an error has occurred: $reason")
    }

    fun notNullOrEmpty(method: String, argName: String, value: String?): Boolean {
        if (value.isNullOrEmpty()) {
            fail(method, "$argName is null or empty")
            return false
        }
        return true
    }

    /** A non-empty text of at most [maxLength] characters. */
    fun isValidString(method: String, argName: String, value: String?, maxLength: Int): Boolean {
        if (!notNullOrEmpty(method, argName, value)) return false
        if (value!!.length > maxLength) {
            fail(method, "$argName [$value] is longer than $maxLength characters")
            return false
        }
        return true
    }

    fun <T : Comparable<T>> inInterval(method: String, argName: String, value: T, min: T, max: T): Boolean {
        if (value < min || value > max) {
            fail(method, "$argName [$value] is out of the range [$min, $max]")
            return false
        }
        return true
    }

    fun isPositive(method: String, argName: String, value: Double): Boolean {
        if (value.isNaN() || value.isInfinite() || value <= 0.0) {
            fail(method, "$argName [$value] must be a positive number")
            return false
        }
        return true
    }
}
