/*
 * Holds a payload's bytes and content type and changes them in place through chained steps that
 * each return the same instance. The first failure stores a message in exceptionMessage. Every
 * later step then returns at once, leaving data and contentType as they were when the failure
 * happened.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.datacompression.IDataCompressor

internal class ContentData(
    private val dataCompressor: IDataCompressor,
    override var data: ByteArray,
    override var contentType: String
) : IContentData {
    override var exceptionMessage: String? = null
        private set

    /**
     * On success the data is compressed at level 4 and the type becomes application/zstd; if
     * compressData throws, both keep their earlier values.
     */
    override fun getCompressedContent(): ContentData {
        if (exceptionMessage != null) return this
        try {
            data.let {
                val compressedBytes = dataCompressor.compressData(it, COMPRESSION_LEVEL)
                contentType = HEADER_COMPRESSED_ZSTD
                debugCompressionLog(it, compressedBytes)
                data = compressedBytes
            }
        } catch (t: Throwable) {
            // Produces for example "Failed to compress JSON object:\n\t<cause>", or the bare
            // constant when the throwable has no message.
            exceptionMessage = COMPRESSION_FAILED
            t.message?.let { exceptionMessage += ":\n\t$it" }
        }
        return this
    }

    /**
     * Only sets contentType to HEADER_COMPRESSED_ENCRYPT; the bytes are left as they are.
     */
    override fun getEncryptionContent(): ContentData {
        if (exceptionMessage != null) return this

        try {
            contentType = HEADER_COMPRESSED_ENCRYPT
        } catch (t: Throwable) {
            exceptionMessage = ENCRYPTION_FAILED
            t.message?.let { exceptionMessage += ":\n\t$it" }
        }

        return this
    }

    private fun debugCompressionLog(originalData: ByteArray, compressedData: ByteArray) {}

    companion object {
        const val COMPRESSION_LEVEL = 4
        const val ENCRYPTION_FAILED = "Failed to encrypt JSON object"
        const val COMPRESSION_FAILED = "Failed to compress JSON object"
        /**
         * HEADER_COMPRESSED_ENCRYPT and HEADER_UNCOMPRESSED hold the same value, so the content
         * type alone cannot tell them apart.
         */
        const val HEADER_COMPRESSED_ZSTD = "application/zstd"
        const val HEADER_COMPRESSED_ENCRYPT = "application/json"
        const val HEADER_UNCOMPRESSED = "application/json"
    }
}
