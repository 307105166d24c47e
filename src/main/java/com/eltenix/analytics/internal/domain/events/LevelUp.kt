/*
 * Builds the "lu" level-up event, which holds per-resource balance, spent, earned and bought
 * amounts and a list of in-progress items. getJson serializes it to JSON and toString to a text
 * listing. Resource maps go through addToJson, which drops null or empty maps. inProgress is
 * written only when it has elements.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class LevelUp(
    val level: Int,
    val sessionId: Long,
    val balance: Map<String, Long>? = null,
    var spent: Map<String, Long>? = null,
    var earned: Map<String, Long>? = null,
    var bought: Map<String, Long>? = null,
    val inProgress: List<String>? = null,
): IEncodable {

    override val code = "lu"
    /**
     * Set at construction and declared outside the constructor, so it is not part of equals,
     * hashCode or copy.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("level", level)
        addToJson("balance", balance, jsonObject)
        addToJson("spent", spent, jsonObject)
        addToJson("earned", earned, jsonObject)
        addToJson("bought", bought, jsonObject)
        jsonObject.accumulate("sessionId", sessionId)
        // inProgress is a val, so the compiler smart-casts it to non-null inside this block; each
        // string becomes one array element, e.g. listOf("a", "b") gives ["a","b"].
        if (!inProgress.isNullOrEmpty()) {
            val inProgressArray = JSONArray()
            for(progress in inProgress) {
                inProgressArray.put(progress)
            }
            jsonObject.accumulate("inProgress", inProgressArray)
        }
        return jsonObject.toString()
    }

    override fun toString(): String {
        val notes = StringBuffer()
        notes.append("\n\t code: $code\n")
        notes.append("\t timestamp: $timestamp\n")
        notes.append("\t level: $level\n")
        notes.append("\t sessionId: $sessionId\n")
        if (!balance.isNullOrEmpty()) {
            notes.append("\t balance: \n")
            for ((resource, amount) in balance) {
                notes.append("\t\tresource: $resource amount: $amount \n")
            }
        }
        if (!spent.isNullOrEmpty()) {
            notes.append("\t spent: \n")
            // spent, earned and bought are vars, so they cannot be smart-cast after the null check
            // and need !! here; balance is a val and does not.
            for ((resource, amount) in spent!!) {
                notes.append("\t\tresource: $resource amount: $amount \n")
            }
        }
        if (!earned.isNullOrEmpty()) {
            notes.append("\t earned: \n")
            for ((resource, amount) in earned!!) {
                notes.append("\t\tresource: $resource amount: $amount \n")
            }
        }
        if (!bought.isNullOrEmpty()) {
            notes.append("\t bought: \n")
            for ((resource, amount) in bought!!) {
                notes.append("\t\tresource: $resource amount: $amount \n")
            }
        }
        if (!inProgress.isNullOrEmpty()) {
            notes.append("\t inProgress: $inProgress\n")
        }
        return notes.toString()
    }
}
