package com.eltenix.analytics.internal.domain.events

/**
 * An event as it is stored and sent: its short code (e.g. "ce") and its JSON text.
 */
interface IEncodable {
    val code: String

    fun getJson(): String
}
