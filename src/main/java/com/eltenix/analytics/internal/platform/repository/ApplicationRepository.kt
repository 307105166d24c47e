package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication

/**
 * Thin adapter over AndroidApplication: every getter delegates directly and caches nothing, so
 * each call reads the value again through AndroidApplication.
 */
@Suppress("TooManyFunctions")
internal class ApplicationRepository(
    private val androidApplication: AndroidApplication
) : IApplicationRepository {

    override fun getInstallSourceLocation(): String {
        return androidApplication.getInstallSource()
    }

    override fun getPackageName(): String {
        return androidApplication.getPackageName()
    }

    override fun getPlatformEngine(): String {
        return androidApplication.getPlatformEngine()
    }

    override fun getSdkVersionCode(): Long {
        return androidApplication.getSdkVersionCode()
    }

    override fun getSdkVersionName(): String {
        return androidApplication.getSdkVersionName()
    }

    override fun getVersionCode(): Long {
        return androidApplication.getVersionCode()
    }

    override fun getVersionName(): String {
        return androidApplication.getVersionName()
    }

}
