package com.eltenix.analytics.internal.network.request.platform

import java.net.URL
import java.net.URLEncoder

/**
 * The address with its query parameters appended, names and values URL-encoded.
 */
internal class Url(private val address: String, private val queryParams: Map<String, String>) : IUrl {
    override val url: URL
        get() {
            val query = queryParams.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            return URL(if (query.isEmpty()) address else "$address?$query")
        }
}
