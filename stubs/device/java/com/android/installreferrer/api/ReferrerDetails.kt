// Stand-in for the Play Install Referrer client library (com.android.installreferrer), which is
// not served: the referrer answer, read from the bundle the Play Store service returns.
package com.android.installreferrer.api

import android.os.Bundle

class ReferrerDetails(private val bundle: Bundle) {

    fun getInstallReferrer(): String? = bundle.getString("install_referrer")

    fun getReferrerClickTimestampSeconds(): Long = bundle.getLong("referrer_click_timestamp_seconds")

    fun getInstallBeginTimestampSeconds(): Long = bundle.getLong("install_begin_timestamp_seconds")

    fun getGooglePlayInstantParam(): Boolean = bundle.getBoolean("google_play_instant")
}
