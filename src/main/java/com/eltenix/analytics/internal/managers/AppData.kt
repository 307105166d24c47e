package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.platform.repository.IApplicationRepository

/**
 * Facts of the host application.
 */
internal class AppData(private val applicationRepository: IApplicationRepository) {

    /** The version name of the application. */
    fun getAppVersion(): String = applicationRepository.getVersionName()
}
