package com.eltenix.analytics.internal.platform.repository.playservice

internal interface IInstallReferrerStopConnectionListener {

    fun referrerConnectionClosed()

    /**
     * The referrer client library is not in the app.
     */
    fun referrerServiceNoDefinition()

    /**
     * The connection could not be closed (the remote object is gone).
     */
    fun referrerObjectNotExist()
}
