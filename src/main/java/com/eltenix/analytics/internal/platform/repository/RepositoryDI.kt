/*
 * Builds each platform repository on first access from the shared Context and returns that same
 * instance afterwards. In PUBLICATION mode, concurrent first readers may each run an initializer,
 * but only the first finished value is kept and returned to all of them. Constructors here
 * therefore may occasionally produce an extra, discarded instance.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid

internal class RepositoryDI(
    val context: Context
) {

    internal val applicationRepository: ApplicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(androidApplication = AndroidApplication(context))
    }

    internal val deviceRepository: DeviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceRepository(
            androidConstants = AndroidConstants(),
            androidContextAPI = AndroidContextAPI(context),
            elteNixUdid = ElteNixUdid()
        )
    }

    internal val googleApiRepository: GoogleApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleApiRepository(context = context)
    }

    internal val playServiceRepository: PlayServiceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PlayServiceRepository(referrerClient = ReferrerClient(context = context))
    }

    /**
     * HuaweiApiRepository creates its Huawei client in a field initializer, so that client is
     * built on first access here rather than on the first token request.
     */
    internal val huaweiApiRepository: HuaweiApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiApiRepository(context = context)
    }
}
