// Stand-in for the Play Install Referrer client library (com.android.installreferrer), which is
// not served: only the members ReferrerClient calls, under the library's names. It cannot bind
// to the Play Store service, so it answers as a device without it: SERVICE_UNAVAILABLE when the
// Play Store is not installed, FEATURE_NOT_SUPPORTED when it is; a closed client cannot be
// reused (DEVELOPER_ERROR).
package com.android.installreferrer.api

import android.content.Context
import android.content.pm.PackageManager
import android.os.RemoteException

class InstallReferrerClient private constructor(private val context: Context) {

    object InstallReferrerResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
        const val DEVELOPER_ERROR = 3
    }

    class Builder(private val context: Context) {
        fun build(): InstallReferrerClient = InstallReferrerClient(context)
    }

    companion object {
        private const val PLAY_STORE_PACKAGE = "com.android.vending"

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }

    private var closed = false

    fun startConnection(listener: InstallReferrerStateListener) {
        val responseCode = when {
            closed -> InstallReferrerResponse.DEVELOPER_ERROR
            isPlayStoreInstalled() -> InstallReferrerResponse.FEATURE_NOT_SUPPORTED
            else -> InstallReferrerResponse.SERVICE_UNAVAILABLE
        }
        listener.onInstallReferrerSetupFinished(responseCode)
    }

    fun endConnection() {
        closed = true
    }

    /**
     * Never connected here, so there is no referrer to read.
     */
    @Throws(RemoteException::class)
    fun getInstallReferrer(): ReferrerDetails =
        throw IllegalStateException("Service not connected. Please start a connection before using the service.")

    private fun isPlayStoreInstalled(): Boolean = try {
        context.packageManager.getPackageInfo(PLAY_STORE_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
