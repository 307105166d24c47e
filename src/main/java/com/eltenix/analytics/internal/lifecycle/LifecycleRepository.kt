package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Counts the started activities of the application: the first one started brings it to the
 * foreground, the last one stopped sends it to the background. An activity stopped only to be
 * recreated (rotation and other configuration changes) does not count as leaving.
 */
internal class LifecycleRepository(application: Application) :
    ILifecycleRepository, Application.ActivityLifecycleCallbacks {

    private val listeners = CopyOnWriteArrayList<ILifecycle>()
    private var startedActivities = 0
    private var isForeground = false

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (!isForeground) {
            isForeground = true
            listeners.forEach { it.onEnterForeground() }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            isForeground = false
            listeners.forEach { it.onEnterBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
