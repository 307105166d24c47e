package com.eltenix.analytics.internal.utils

import java.security.MessageDigest

/**
 * The digest of the text's UTF-8 bytes by the given algorithm ("SHA-1", "SHA-256"), as lower-case hex.
 */
internal fun String.digestHex(algorithm: String): String =
    MessageDigest.getInstance(algorithm).digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
