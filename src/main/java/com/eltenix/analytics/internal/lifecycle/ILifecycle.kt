package com.eltenix.analytics.internal.lifecycle

/**
 * Told when the application comes to the foreground and when it goes to the background.
 */
internal interface ILifecycle {

    fun onEnterForeground()

    fun onEnterBackground()
}
