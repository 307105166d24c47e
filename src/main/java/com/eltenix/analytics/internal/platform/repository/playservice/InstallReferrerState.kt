/*
 * Represents install-referrer state as a sealed hierarchy, so a `when` over it can be exhaustive:
 * six singleton cases carry no data, and one data class holds the referrer values.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal sealed class InstallReferrerState {
    object FeatureNotSupported : InstallReferrerState()
    object ServiceUnavailable : InstallReferrerState()
    object DeadObjectException : InstallReferrerState()
    object SecurityException : InstallReferrerState()
    object NoInstallReferrerImplementation : InstallReferrerState()
    object ReceiveStateFail : InstallReferrerState()

    /**
     * This is the only case with a payload; as a data class, two instances with equal fields
     * compare equal.
     */
    data class InstallReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : InstallReferrerState()
}
