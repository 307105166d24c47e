/*
 * Connects to the Play Install Referrer service and turns each response code into one
 * IReferrerClientListener call. startConnection builds a fresh client and stores it, and
 * endConnection closes whichever client was stored last. The listener hears of the close whether
 * or not a client was started.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Wraps the Play Install Referrer client: one client per connection, its answers turned into
 * IReferrerClientListener calls.
 */
internal class ReferrerClient(private val context: Context) {

    /**
     * Holds the client of the latest startConnection; null before any start and after
     * endConnection.
     */
    private var client: InstallReferrerClient? = null

    fun startConnection(listener: IReferrerClientListener) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        client = referrerClient
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // A code other than the four named ones goes to onReferrerSetupFail.
                when (responseCode) {
                    // The details are read only on OK, from the same client that owns this
                    // callback; a RemoteException while reading becomes onReferrerSetupFail.
                    InstallReferrerResponse.OK -> try {
                        val details = referrerClient.getInstallReferrer()
                        listener.onReferrerSetup(
                            installReferrer = details.getInstallReferrer().orEmpty(),
                            googlePlayInstantParam = details.getGooglePlayInstantParam(),
                            referrerClickTime = details.getReferrerClickTimestampSeconds(),
                            appInstallTime = details.getInstallBeginTimestampSeconds()
                        )
                    } catch (e: RemoteException) {
                        listener.onReferrerSetupFail()
                    }
                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> listener.onReferrerFeatureNotSupported()
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> listener.onReferrerServiceUnavailable()
                    InstallReferrerResponse.SERVICE_DISCONNECTED -> listener.onReferrerServiceDisconnected()
                    else -> listener.onReferrerSetupFail()
                }
            }

            // A drop after setup gets the same call as a SERVICE_DISCONNECTED code.
            override fun onInstallReferrerServiceDisconnected() {
                listener.onReferrerServiceDisconnected()
            }
        })
    }

    fun endConnection(listener: IReferrerClientListener) {
        // A second call finds client null, skips the close and still reports
        // onReferrerServiceConnectionClosed.
        client?.endConnection()
        client = null
        listener.onReferrerServiceConnectionClosed()
    }
}
