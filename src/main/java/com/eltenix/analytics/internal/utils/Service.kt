/*
 * Implements IService for a given Android Context; neither session call here changes isStarted.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context

internal class Service(val context: Context) : IService {

    private var isStarted = false

    override fun startSessionService() {
    }

    override fun stopSessionService() {
    }
}
