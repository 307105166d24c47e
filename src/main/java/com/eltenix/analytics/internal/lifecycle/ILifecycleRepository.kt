package com.eltenix.analytics.internal.lifecycle

/**
 * Watches the application's activities and tells its listeners of foreground and background.
 */
internal interface ILifecycleRepository {

    fun addLifeCycleListener(listener: ILifecycle)
}
