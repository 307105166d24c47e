// Stand-in for the SDK maker's Huawei module (com.eltenix.huawei), which is not served. It
// answers as a device that has no OAID: without HMS Core it fails as the platform client does;
// with it it gives the zero id with limited ad tracking, as for a user who opted out.
package com.eltenix.huawei

import android.content.Context
import android.content.pm.PackageManager
import java.io.IOException

class Huawei(private val context: Context) {

    companion object {
        private const val HMS_CORE_PACKAGE = "com.huawei.hwid"
        private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"
    }

    fun getToken(): TokenInfo = try {
        context.packageManager.getPackageInfo(HMS_CORE_PACKAGE, 0)
        TokenInfo(ZERO_ID, true, null)
    } catch (e: PackageManager.NameNotFoundException) {
        TokenInfo(null, true, IOException("HMS Core is not available on this device"))
    }
}

/**
 * The OAID (null when it could not be read), its limit-ad-tracking flag and the failure.
 */
class TokenInfo(
    private val tokenId: String?,
    private val limitAdTracking: Boolean,
    private val exception: Exception?
) {
    fun getTokenId(): String? = tokenId

    fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking

    fun getException(): Exception? = exception
}
