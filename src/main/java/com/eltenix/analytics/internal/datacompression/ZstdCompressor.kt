/*
 * Compresses a byte array with the Zstd library at the caller's chosen level.
 */
package com.eltenix.analytics.internal.datacompression

import com.github.luben.zstd.Zstd

internal class ZstdCompressor : IDataCompressor {
    override fun compressData(data: ByteArray, compressionLevel: Int): ByteArray {
        return Zstd.compress(data, compressionLevel)
    }
}
