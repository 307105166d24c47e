package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers

/**
 * Turns a message and its identifiers into request content.
 */
interface IContentBuilder {
    fun getContent(json: String, ids: Identifiers): IRequestContent
}
