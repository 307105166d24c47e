// Stand-in for the SDK maker's Google advertising module (com.eltenix.google), which is not
// served. It answers as a device that has no advertising id: without Google Play services it
// fails as the platform client does; with them it gives the zero id with limited ad tracking,
// as for a user who opted out.
package com.eltenix.google

import android.content.Context
import android.content.pm.PackageManager

class GoogleAdvertising(private val context: Context) {

    companion object {
        private const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"
    }

    fun getAdvertisingId(): AdvertisingData = try {
        context.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0)
        AdvertisingData.GoogleAdvertisingId(ZERO_ID, true)
    } catch (e: PackageManager.NameNotFoundException) {
        AdvertisingData.ExceptionData("Google Play services is not available on this device")
    }
}
