package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * What ReferrerClient reports from the Play Install Referrer service.
 */
internal interface IReferrerClientListener {

    /**
     * The referrer was read; times are in seconds.
     */
    fun onReferrerSetup(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        referrerClickTime: Long,
        appInstallTime: Long
    )

    fun onReferrerFeatureNotSupported()

    fun onReferrerServiceConnectionClosed()

    fun onReferrerServiceDisconnected()

    fun onReferrerServiceUnavailable()

    fun onReferrerSetupFail()
}
