/*
 * Declares operations for receiving SDK, A/B and user backend-id configuration, with two settable
 * listener callbacks.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry

internal interface IConfigService {

    /**
     * Listeners must handle a null config entry.
     */
    var onSdkConfigUpdate: ((sdkConfig: ConfigEntry?) -> Unit)?

    fun receiveSdkConfig()

    fun receiveABConfig()

    fun receiveUserBackendIds()

    fun resetUserBackendIds()

    var onSdkBackendIdentifierUpdate: ((projectId: Long) -> Unit)?
}
