/*
 * Reads a token through one Huawei client kept for the repository's lifetime. It repackages the
 * token ID, limit-ad-tracking flag and exception, in that positional order, as HuaweiTokenData.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.huawei.Huawei

internal class HuaweiApiRepository(
    val context: Context
) : IHuaweiApiRepository {

    private val huawei = Huawei(context)

    override fun getTokenData(): HuaweiTokenData {
        val tokenInfo = huawei.getToken()

        return HuaweiTokenData(
            tokenInfo.getTokenId(),
            tokenInfo.isLimitAdTrackingEnabled(),
            tokenInfo.getException()
        )
    }
}
