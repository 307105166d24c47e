/*
 * A snapshot of a session's level and optional resource balances. It is encoded to JSON, with the
 * map handed to addToJson, and to a tab-indented text dump that lists each resource and its
 * amount. Equality and hashing use the session id, the balance map and the level, and leave out
 * the creation timestamp.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class CurrentBalance(
    val sessionId: Long,
    val balance: Map<String, Long>? = null,
    val level: Int
) : IEncodable {
    override val code: String = "cb"
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            // Inside apply, this is the JSONObject being built, so the balance entries go into the
            // same object as the other fields.
            addToJson(name = "balance", map = balance, parentJson = this)
        }.toString()

    override fun toString(): String {
        return StringBuffer()
            .append("\n\t").append(" code: ").append(code).append("\n")
            .append("\t").append(" timestamp: ").append(timestamp).append("\n")
            .append("\t").append(" sessionId: ").append(sessionId).append("\n")
            .append("\t").append(" level: ").append(level).append("\n").apply {
                balance?.let {
                    if (it.isNotEmpty()) {
                        append("\t").append(" balance: ").append("\n")
                        // Each entry gets its own double-tab line; for example, gold mapped to 120
                        // prints as resource: gold amount: 120.
                        balance.forEach { (resource, amount) ->
                            append("\t\t").append("resource: ").append(resource)
                                .append(" amount: ").append(amount).append(" ").append("\n")
                        }
                    }
                }
            }.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrentBalance) return false
        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (level != other.level) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + level.hashCode()
        return result
    }
}
