package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written through android.util.Log under one tag; a throwable is logged with its
 * stack trace.
 */
internal object Logger {
    private const val TAG = "Eltenix"

    @JvmStatic
    @JvmOverloads
    fun debug(message: String, ex: Throwable? = null) {
        Log.d(TAG, message, ex)
    }

    @JvmStatic
    @JvmOverloads
    fun info(message: String, ex: Throwable? = null) {
        Log.i(TAG, message, ex)
    }

    @JvmStatic
    @JvmOverloads
    fun warning(message: String, ex: Throwable? = null) {
        Log.w(TAG, message, ex)
    }

    @JvmStatic
    @JvmOverloads
    fun error(message: String, ex: Throwable? = null) {
        Log.e(TAG, message, ex)
    }
}
