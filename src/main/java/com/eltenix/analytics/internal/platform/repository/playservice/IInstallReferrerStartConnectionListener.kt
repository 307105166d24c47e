package com.eltenix.analytics.internal.platform.repository.playservice

internal interface IInstallReferrerStartConnectionListener {

    /**
     * The install referrer data, or the state telling why there is none.
     */
    fun referrerSetupFinished(state: InstallReferrerState)

    /**
     * The service dropped the connection after it was set up.
     */
    fun referrerServiceDisconnected()
}
