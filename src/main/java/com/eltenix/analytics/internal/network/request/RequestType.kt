/*
 * Lists the HTTP methods a request may use; POST is the only one.
 */
package com.eltenix.analytics.internal.network.request

internal enum class RequestType {
    POST
}
