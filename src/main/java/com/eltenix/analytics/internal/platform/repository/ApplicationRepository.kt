/*
 * Serves application identity and version details through IApplicationRepository by forwarding
 * every call to the matching property of the wrapped AndroidApplication. Values are re-read on
 * each call, with no caching or conversion, so whatever AndroidApplication reports at that moment
 * is what callers get.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication

@Suppress("TooManyFunctions")
internal class ApplicationRepository(
    private val androidApplication: AndroidApplication
) : IApplicationRepository {

    override fun getInstallSourceLocation(): String {
        return androidApplication.installSource
    }

    override fun getPackageName(): String {
        return androidApplication.packageName
    }

    override fun getPlatformEngine(): String {
        return androidApplication.platformEngine
    }

    override fun getSdkVersionCode(): Long {
        return androidApplication.sdkVersionCode
    }

    override fun getSdkVersionName(): String {
        return androidApplication.sdkVersionName
    }

    override fun getVersionCode(): Long {
        return androidApplication.versionCode
    }

    override fun getVersionName(): String {
        return androidApplication.versionName
    }

}
