/*
 * Bridges the ReferrerClient install-referrer connection to caller-supplied start and stop
 * listeners. One shared IReferrerClientListener receives every client callback and forwards it to
 * whichever start or stop listener was stored most recently. Setup outcomes reach the start
 * listener as InstallReferrerState values. Any Exception, or a NoClassDefFoundError, thrown while
 * starting or ending the connection is reported to the listener passed to that call instead of
 * escaping.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient

internal class PlayServiceRepository(
    private val referrerClient: ReferrerClient
) : IPlayServiceRepository {

    /**
     * Set on every start call and never cleared, so callbacks go to the newest start listener.
     * Before the first start it is null, and the safe calls drop any callback.
     */
    private var startInstallReferrerListener: IInstallReferrerStartConnectionListener? = null

    /**
     * Only the connection-closed callback reads this, and only stopInstallReferrerConnection sets
     * it.
     */
    private var stopInstallReferrerListener: IInstallReferrerStopConnectionListener? = null

    private val referrerClientListener = object : IReferrerClientListener {
        override fun onReferrerSetup(
            installReferrer: String,
            googlePlayInstantParam: Boolean,
            referrerClickTime: Long,
            appInstallTime: Long
        ) {
            // The named arguments fix the mapping: appInstallTime goes to
            // installBeginTimeStampSeconds and referrerClickTime goes to
            // referrerClickTimestampSeconds.
            startInstallReferrerListener?.referrerSetupFinished(
                InstallReferrerState.InstallReferrerData(
                    installReferrer = installReferrer,
                    googlePlayInstantParam = googlePlayInstantParam,
                    installBeginTimeStampSeconds = appInstallTime,
                    referrerClickTimestampSeconds = referrerClickTime
                )
            )
        }

        override fun onReferrerFeatureNotSupported() {
            startInstallReferrerListener?.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }

        override fun onReferrerServiceConnectionClosed() {
            stopInstallReferrerListener?.referrerConnectionClosed()
        }

        // A service disconnect is reported to the start listener, not the stop listener.
        override fun onReferrerServiceDisconnected() {
            startInstallReferrerListener?.referrerServiceDisconnected()
        }

        override fun onReferrerServiceUnavailable() {
            startInstallReferrerListener?.referrerSetupFinished(InstallReferrerState.ServiceUnavailable)
        }

        override fun onReferrerSetupFail() {
            startInstallReferrerListener?.referrerSetupFinished(InstallReferrerState.ReceiveStateFail)
        }
    }

    override fun startInstallReferrerConnection(installReferrerListener: IInstallReferrerStartConnectionListener) {
        try {
            // Stored before startConnection, so a callback fired during that call already finds
            // the listener.
            startInstallReferrerListener = installReferrerListener
            referrerClient.startConnection(referrerClientListener)
        } catch (err: SecurityException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.SecurityException)
        } catch (err: NoClassDefFoundError) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.NoInstallReferrerImplementation)
        } catch (err: DeadObjectException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.DeadObjectException)
        } catch (err: Exception) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }
    }

    override fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener) {
        try {
            stopInstallReferrerListener = installReferrerListener
            referrerClient.endConnection(referrerClientListener)
        } catch (err: NoClassDefFoundError) {
            installReferrerListener.referrerServiceNoDefinition()
        } catch (err: DeadObjectException) {
            installReferrerListener.referrerObjectNotExist()
        } catch (err: Exception) {
            installReferrerListener.referrerObjectNotExist()
        }
    }
}
