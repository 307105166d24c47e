package com.eltenix.analytics.internal.network.request.platform

import java.net.URL

/**
 * Gives a request's full URL, query included.
 */
internal interface IUrl {
    val url: URL
}
