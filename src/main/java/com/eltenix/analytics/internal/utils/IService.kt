package com.eltenix.analytics.internal.utils

/**
 * Hooks run when a session starts and when it stops.
 */
internal interface IService {

    fun startSessionService()

    fun stopSessionService()
}
