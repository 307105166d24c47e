/*
 * Wraps a JSON string and its header map and builds both header and body forms whenever they are
 * read. base64Headers is rebuilt on every access. Each read of content encodes the input to UTF-8
 * again and runs the encryption step and then the compression step on a new ContentData.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import android.util.Base64

import com.eltenix.analytics.internal.datacompression.IDataCompressor
import com.eltenix.analytics.internal.logger.Logger

internal class RequestContent(
    private val input: String,
    private var headers: Map<String, String>,
    private val dataCompressor: IDataCompressor
) : IRequestContent {

    /**
     * Only these keys are base64 encoded. Other keys, such as EltenixId, pass through as plain
     * strings.
     */
    private val encodingKeys = listOf(
        ContentBuilder.KEY_DEVICE_ID, ContentBuilder.KEY_PREVIOUS_DEVICE_ID, ContentBuilder.KEY_USER_ID,
        ContentBuilder.KEY_PREVIOUS_USER_ID, ContentBuilder.KEY_PLATFORM_KEY
    )

    /**
     * Base64.DEFAULT breaks its output into lines, and those line breaks are removed so the value
     * fits on one header line. Returns null on failure.
     */
    private fun base64Encode(value: String): String? {
        return try {
            val data: ByteArray = value.toByteArray(Charsets.UTF_8)
            val base64 = Base64.encodeToString(data, Base64.DEFAULT)
            base64.replace("\n", "")
        } catch (e: Exception) {
            Logger.error("Can't encode header to base64 string [${value}]", e)
            null
        }
    }

    override val base64Headers: Map<String, String> get() {
        val resultHeaders = mutableMapOf<String, String>()
        headers.forEach { (key, value) ->
            if (key in encodingKeys) {
                val base64Value = base64Encode(value)
                // For example, "user1" becomes "dXNlcjE=". If encoding fails, the raw value is
                // sent under the same key.
                resultHeaders[key] = base64Value ?: value
            } else {
                resultHeaders[key] = value
            }
        }
        return resultHeaders
    }

    /**
     * Because compression runs last, a successful read ends as application/zstd. A failed
     * compression leaves application/json with the plain bytes and sets exceptionMessage.
     */
    override val content: IContentData
        get() {
            val data = input.toByteArray(Charsets.UTF_8)
            return ContentData(
                dataCompressor,
                data,
                ContentData.HEADER_COMPRESSED_ENCRYPT
            )
                .getEncryptionContent()
                .getCompressedContent()
        }

    override val isEmpty: Boolean
        get() = input.isEmpty()

    /**
     * Returns the map without base64 encoding.
     */
    override val header: Map<String, String>
        get() = headers

    override val prettyJson: String
        get() = input

}
