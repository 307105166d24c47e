package com.eltenix.analytics.internal.backend

/**
 * Result of an SDK config request: a ConfigEntry, or one of the failures below.
 */
internal sealed class BackendConfig

/** The answer came but could not be read as a config. */
internal object ConfigErr : BackendConfig()

/** The backend could not be reached or answered with an error code. */
internal object ConfigNoConnection : BackendConfig()
