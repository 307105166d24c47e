/*
 * Declares one call that compresses a byte array at a given level.
 */
package com.eltenix.analytics.internal.datacompression

/**
 * Compresses request bodies.
 */
internal interface IDataCompressor {
    fun compressData(data: ByteArray, compressionLevel: Int): ByteArray
}
