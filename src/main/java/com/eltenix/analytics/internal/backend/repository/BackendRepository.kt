/*
 * Sends POST requests to backend endpoints and turns each network Response into a typed result.
 * Every public method follows the same path. It builds a request from network.post with an appId
 * query parameter and content from contentBuilder. It then calls send, which hands back the
 * Response, and branches on its subtype. Bodies go to jsonParser, except for analytics, which
 * ignores them, and receipt verification, which parses them inline. Endpoint URLs are rebuilt from
 * getBaseUrl on every call, so changes to the API test URL fields apply to the next request. The
 * class holds no state beyond its three injected collaborators.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.Response
import org.json.JSONObject

internal class BackendRepository(private val network: INetwork, private val contentBuilder: IContentBuilder, private val jsonParser: IJsonParser) : IBackendRepository {

    /**
     * Only ResponseResult is parsed. DoNotRetryIdentification, read errors, a null connection and
     * ResponseError all become RemoteConfigNoConnection, and any other Response subtype gives
     * RemoteConfigErr.
     */
    override fun  requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass {
        val request:IRequest = network.post(getAbTestConfigPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data,message.id))
        }.build()

        val response = request.send()

        return when(response){
            is Response.ResponseResult -> jsonParser.parseRemoteConfig(response.result)
            is Response.DoNotRetryIdentification -> RemoteConfigNoConnection
            is Response.ResponseDataReadError -> RemoteConfigNoConnection
            is Response.ResponseConnectionNull -> RemoteConfigNoConnection
            is Response.ResponseError -> {
                // Only ResponseError is logged; the other no-connection cases return silently.
                Logger.error("${response.responseCode} ${response.responseMessage}",null)
                RemoteConfigNoConnection
            }
            else -> RemoteConfigErr
        }
    }

    /**
     * No branch handles DoNotRetryIdentification here, so it falls to else and gives OfferErr
     * rather than RemoteOfferNoConnection.
     */
    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer {
        val request:IRequest = network.post(getAbTestOfferPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data,message.id))
        }.build()

        val response = request.send()

        return when(response){
            is Response.ResponseResult -> jsonParser.parseAbTestOffer(response.result)
            is Response.ResponseDataReadError -> RemoteOfferNoConnection
            is Response.ResponseConnectionNull -> RemoteOfferNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}",null)
                RemoteOfferNoConnection
            }
            else -> OfferErr
        }
    }

    /**
     * Error details are kept in BackendUserDataErrorWithResponse instead of being logged.
     * DoNotRetryIdentification maps to its own result. ResponseConnectionNull has no branch, so it
     * becomes BackendUserDataError through else.
     */
    override fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData {
        val request:IRequest = network.post(getIdentificationPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data,message.id))
        }.build()

        val response = request.send()

        return when(response){
            is Response.ResponseResult -> jsonParser.parseBackendUserData(response.result)
            is Response.DoNotRetryIdentification -> DoNotRetryBackendUserData
            is Response.ResponseDataReadError -> BackendUserDataNoConnection
            is Response.ResponseError -> BackendUserDataErrorWithResponse(response.responseCode,response.responseMessage)
            else -> BackendUserDataError
        }
    }

    /**
     * Uses the same mapping as requestABTestOffer: with no DoNotRetryIdentification branch, that
     * case becomes ConfigErr.
     */
    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig {
        val request:IRequest = network.post(getConfigEndPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data,message.id))
        }.build()

        val response = request.send()

        return when(response){
            is Response.ResponseResult -> jsonParser.parseConfig(response.result)
            is Response.ResponseDataReadError -> ConfigNoConnection
            is Response.ResponseConnectionNull -> ConfigNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}",null)
                ConfigNoConnection
            }
            else -> ConfigErr
        }
    }

    /**
     * Only ResponseResult counts as success, and its body is ignored. Every other subtype returns
     * AnalyticsReport.Error, and the else cases are not logged.
     */
    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport {
        val request: IRequest = network.post(getAnalyticsEndPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
            // reportUuid also appears in the failure logs below, linking them to this report.
            setRequestIdentifier(reportUuid)
        }.build()

        val response = request.send()
        return when (response) {
            is Response.ResponseResult -> {
                AnalyticsReport.Success
            }
            is Response.ResponseError -> {
                Logger.error("Failed to send Report [$reportUuid] with status code: ${response.responseCode} ${response.responseMessage}", null)
                AnalyticsReport.Error
            }
            is Response.ResponseDataReadError -> {
                Logger.error("Report [$reportUuid] submission failed: ${response.message}")
                AnalyticsReport.Error
            }
            else -> {
                AnalyticsReport.Error
            }
        }
    }

    /**
     * Sending and parsing run inside try. A malformed body or missing status therefore throws
     * JSONException, which is caught and returned as ReceiptInternalError.
     */
    override fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse {
        val request: IRequest = network.post(getVerifyPaymentEndPoint()).apply {
            setQueryParam("appId",appId)
            setContent(contentBuilder.getContent(message.data,message.id))
        }.build()
        try {
            val response = request.send()

            return when (response){
                is Response.ResponseResult -> {
                    val json = JSONObject(response.result)
                    // A missing or non-numeric status throws here and is handled by the catch.
                    val status = json.getLong("status")
                    // A missing or JSON-null verificationResult becomes an empty string, so a
                    // parsed result never carries null.
                    val verificationResult = if(json.isNull("verificationResult")) "" else json.getString("verificationResult")

                    val receiptValidation = DTDVerifyResponse(getReceiptStatus(status),verificationResult)
                    Logger.info("[Backend Module] Receipt verification result: \n\t$receiptValidation", null)
                    receiptValidation
                }
                is Response.ResponseError -> {
                    // Server errors map to ReceiptServerError, and every other non-result response
                    // maps to ReceiptInternalError; both carry a null verification result.
                    Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}", null)
                    return DTDVerifyResponse(
                        DTDReceiptStatus.ReceiptServerError,
                        null
                    )
                }
                else -> {
                    Logger.error("[Backend Module] Failed to send receipt")
                    return DTDVerifyResponse(
                        DTDReceiptStatus.ReceiptInternalError,
                        null
                    )
                }
            }
        } catch (e: Exception){
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:",e)
            return DTDVerifyResponse(
                DTDReceiptStatus.ReceiptInternalError,
                null
            )
        }
    }

    /**
     * Status 0 gives ReceiptValid and 1 gives ReceiptNotValid. Status 2 and any unknown code, say
     * 7 or -1, give ReceiptServerError.
     */
    private fun getReceiptStatus(status: Long): DTDReceiptStatus {
        return when (status) {
            0L -> {
                DTDReceiptStatus.ReceiptValid
            }
            1L -> {
                DTDReceiptStatus.ReceiptNotValid
            }
            2L -> {
                DTDReceiptStatus.ReceiptServerError
            }
            else -> {
                DTDReceiptStatus.ReceiptServerError
            }
        }
    }

    /**
     * A non-empty TEST_PROXY_URL replaces the default host, then a non-empty TEST_CUSTOM_URL is
     * appended. For example, proxy "P" and custom "/x" give "P/x" before the endpoint path.
     */
    private fun getBaseUrl():String{
        var url = if(API.TEST_PROXY_URL.isNotEmpty()) API.TEST_PROXY_URL else "https://statgw.eltenix.com"
        if(API.TEST_CUSTOM_URL.isNotEmpty()) {
            url += API.TEST_CUSTOM_URL
        }
        return url
    }

    /**
     * Each endpoint appends its fixed path to the base URL from getBaseUrl.
     */
    private fun getConfigEndPoint(): String {
        return getBaseUrl()+"/v2/analytics/config"
    }

    private fun getIdentificationPoint():String{
        return getBaseUrl()+"/v2/analytics/identification"
    }

    private fun getAnalyticsEndPoint():String{
        return getBaseUrl()+"/v2/analytics/report"
    }

    private fun getVerifyPaymentEndPoint():String{
        return getBaseUrl()+"/v2/verify/payment"
    }

    private fun getAbTestOfferPoint():String{
        return getBaseUrl()+"/v2/remoteconfig/offer"
    }

    private fun getAbTestConfigPoint():String{
        return getBaseUrl()+"/v2/remoteconfig/get"
    }
}
