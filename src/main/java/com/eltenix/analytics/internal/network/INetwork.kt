package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent

/**
 * Starts requests: post(url) gives a builder to fill and build.
 */
internal interface INetwork {
    fun post(url: String): IRequestBuilder

    interface IRequestBuilder {
        fun setQueryParam(name: String, value: String)
        fun setContent(content: IRequestContent)
        /** Tags the request in the logs, e.g. with a report's UUID. */
        fun setRequestIdentifier(identifier: String)
        fun build(): IRequest
    }
}
