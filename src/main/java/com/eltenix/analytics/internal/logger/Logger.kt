package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written through android.util.Log under one tag; a throwable is logged with its
 * stack trace.
 */
internal object Logger {
    private const val TAG = "Eltenix"

    fun debug(message: String, ex: Throwable? = null) {
        Log.d(TAG, message, ex)
    }

    fun info(message: String, ex: Throwable? = null) {
        Log.i(TAG, message, ex)
    }

    fun warning(message: String, ex: Throwable? = null) {
        Log.w(TAG, message, ex)
    }

    /** Static for Core.java. */
    @JvmStatic
    fun error(message: String, ex: Throwable? = null) {
        Log.e(TAG, message, ex)
    }
}
