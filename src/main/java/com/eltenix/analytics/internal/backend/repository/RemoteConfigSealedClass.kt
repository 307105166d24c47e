/*
 * Root of the sealed hierarchy whose shown subtype is RemoteConfig.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class RemoteConfigSealedClass
