/*
 * Holds one ActivationTask, built once from initialData.abGroupWaiting, and returns that same
 * instance on every getActivationTask call.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.helpfultools.ABTestInitialData

/**
 * The offer window lasts initialData.abGroupWaiting seconds.
 */
internal class TaskService(initialData: ABTestInitialData) : ITaskService {
    private val activationTask = ActivationTask(initialData.abGroupWaiting)

    override fun getActivationTask(): IActivationTask = activationTask
}
