package com.eltenix.analytics.internal.backend.repository.contentbuilder

/**
 * Body bytes and their Content-type; exceptionMessage tells of a failed step, data then being
 * the raw JSON.
 */
interface IContentData {
    val data: ByteArray
    val contentType: String
    val exceptionMessage: String?
    fun getCompressedContent(): IContentData
    fun getEncryptionContent(): IContentData
}
