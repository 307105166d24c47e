/*
 * Each request returns a sealed result whose error objects, such as ConfigNoConnection or
 * OfferErr, stand for failures, so callers branch on the answer's type.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig

/**
 * The backend's six requests; each takes the app key and the message to post.
 */
internal interface IBackendRepository {
    fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass
    fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer
    fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData
    fun requestConfig(appId: String, message: BackendMessage): BackendConfig
    /**
     * Only this request takes a report uuid besides the key and message.
     */
    fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport
    fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse
}
