package com.eltenix.analytics.internal.backend.repository

/** The identification answer could not be read. */
internal object BackendUserDataError : BackendUserData()

/** The backend could not be reached. */
internal object BackendUserDataNoConnection : BackendUserData()

/** The backend refused the identification (HTTP 422); it is not asked again. */
internal object DoNotRetryBackendUserData : BackendUserData()
