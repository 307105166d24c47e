// Stand-in for the Play Install Referrer client library (com.android.installreferrer), which is
// not served: only the members ReferrerClient calls, under the library's names.
package com.android.installreferrer.api

interface InstallReferrerStateListener {

    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}
