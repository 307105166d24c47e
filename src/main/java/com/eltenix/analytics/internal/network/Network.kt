/*
 * Each post call returns a fresh Builder. The Builder collects the query parameters, the content
 * and the log identifier, and build packs them with the address into a POST PlatformRequest.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import com.eltenix.analytics.internal.network.request.RequestType
import com.eltenix.analytics.internal.network.request.platform.PlatformRequest
import com.eltenix.analytics.internal.network.request.platform.Url

/**
 * Builds HttpURLConnection requests (PlatformRequest).
 */
internal class Network : INetwork {
    override fun post(url: String): INetwork.IRequestBuilder = Builder(url)

    private class Builder(private val address: String) : INetwork.IRequestBuilder {
        // Keeps insertion order; setting a name again replaces its value and keeps its place.
        private val queryParams = linkedMapOf<String, String>()
        // setContent has to come before build, since reading an unset lateinit property throws
        // UninitializedPropertyAccessException.
        private lateinit var content: IRequestContent
        private var identifier = ""

        override fun setQueryParam(name: String, value: String) {
            queryParams[name] = value
        }

        override fun setContent(content: IRequestContent) {
            this.content = content
        }

        override fun setRequestIdentifier(identifier: String) {
            this.identifier = identifier
        }

        override fun build(): IRequest = PlatformRequest(Url(address, queryParams), RequestType.POST, content, identifier)
    }
}
