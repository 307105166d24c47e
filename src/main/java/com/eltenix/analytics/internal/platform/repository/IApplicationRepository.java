package com.eltenix.analytics.internal.platform.repository;

/**
 * Facts about the host application and this SDK build, read afresh on each call.
 */
public interface IApplicationRepository {

    String getInstallSourceLocation();

    String getPackageName();

    String getPlatformEngine();

    long getSdkVersionCode();

    String getSdkVersionName();

    long getVersionCode();

    String getVersionName();
}
