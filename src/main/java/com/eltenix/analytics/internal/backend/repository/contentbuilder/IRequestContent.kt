package com.eltenix.analytics.internal.backend.repository.contentbuilder

/**
 * A request's body and id headers. content is built (compressed) on each read.
 */
interface IRequestContent {
    val content: IContentData
    val isEmpty: Boolean
    /** The id headers as built. */
    val header: Map<String, String>
    /** The id headers as sent, the listed ids base64 encoded. */
    val base64Headers: Map<String, String>
    /** The uncompressed message, for logs. */
    val prettyJson: String
}
