package com.eltenix.analytics.internal.utils

/**
 * An advertising id is invalid when it is blank or only zeros (with or without dashes), as
 * platforms give it when the user has opted out: "00000000-0000-0000-0000-000000000000".
 */
internal fun String.isInvalidAdvertisingId(): Boolean = all { it == '0' || it == '-' || it.isWhitespace() }
