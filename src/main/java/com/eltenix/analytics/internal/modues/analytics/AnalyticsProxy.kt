/*
 * Forwards every public analytics call to an IAnalytics instance that is supplied later through
 * initialize, so calls made before then are only logged as errors. Most calls are wrapped in
 * QueueManager.runIncoming, so the work runs on that queue rather than on the caller's thread.
 * Inside each queued block, ValidatorRules first checks the arguments. Validator.isExcluded then
 * filters by an event code and key, and only calls that pass both reach the logic object. The
 * custom and proxy URL accessors, initialize and the synchronous property getters skip the queue
 * and act immediately on the caller's thread.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsProxy : IAnalyticsProxy {

    /**
     * Stays null until initialize runs. Every queued method reads it when its block executes, not
     * when the call is made, so a call queued before initialize still reaches the logic if
     * initialize has run by then.
     */
    private var analyticsLogic: IAnalytics? = null

    /**
     * Registered in initialize. It turns lifecycle transitions into queued stopActivity and
     * startActivity calls, so they keep their order with other queued work. Before initialize, the
     * null check makes them do nothing.
     */
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                analyticsLogic?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                analyticsLogic?.startActivity()
            }
        }
    }

    /**
     * Despite its name, it checks nothing; it only logs an error naming the method. Callers reach
     * it through the elvis branch when no logic is set.
     */
    private fun validateInitialization(methodName: String) {
        val errorMessage = "In the $methodName method an error has occurred" +
                ": The SDK is not initialized yet!"
        Logger.error(errorMessage, null)
    }

    override fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ) {
        // Validation comes before the exclusion check. A call that fails validation never reaches
        // isExcluded, and one that passes but is excluded is dropped with no message from this
        // class.
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val adImpressionData =
                    ValidatorRules.validateAdImpression(network, revenue, placement, unit)
                if (adImpressionData != null) {
                    // The exclusion key is null, so the filter can only act on the "adrv" code as
                    // a whole, not on any single network.
                    if (Validator.isExcluded("adrv", null)) {
                        // The labelled return leaves the whole queued lambda, not only the run
                        // block, so the elvis fallback is not reached.
                        return@runIncoming
                    }

                    adImpression(
                        adImpressionData.network,
                        adImpressionData.revenue,
                        adImpressionData.placement,
                        adImpressionData.unit
                    )
                }
            } ?: validateInitialization("adImpression")
        }
    }

    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val currencyAccrualData =
                    ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source)

                if (currencyAccrualData != null) {
                    // Filtered per source. The amount forwarded below is the caller's
                    // currencyAmount as received, while name and source come from the validated
                    // data.
                    if (Validator.isExcluded("ca", source)) {
                        return@runIncoming
                    }

                    currencyAccrual(
                        currencyAccrualData.currencyName,
                        currencyAmount,
                        currencyAccrualData.source,
                        accrualType
                    )
                }
            } ?: validateInitialization("currencyAccrual")
        }
    }

    override fun currentBalance(balances: Map<String, Long>) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val validatedBalances = ValidatorRules.validateCurrentBalance(balances)
                // The && makes the "cb" exclusion check run first. When it is excluded, the
                // validated map is computed but thrown away.
                if (!Validator.isExcluded("cb", null) && validatedBalances != null) {
                    currentBalance(validatedBalances)
                }
            } ?: validateInitialization("currentBalance")
        }
    }

    override fun customEvent(eventName: String, parameters: Map<String?, Any?>) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val customEventData = ValidatorRules.validateCustomEvent(eventName, parameters)
                if (customEventData != null) {
                    // Excluded by the raw eventName passed in, not the name returned by
                    // validation.
                    if (Validator.isExcluded("ce", eventName)) {
                        return@runIncoming
                    }

                    customEvent(customEventData.name, customEventData.params)
                }
            } ?: validateInitialization("customEvent")
        }
    }

    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                // Validation receives parameters.clone() rather than the caller's instance. The
                // clone is taken when the queued block runs, not at call time.
                val finishProgressionEventData = ValidatorRules.validateFinishProgressionEvent(
                    eventName,
                    parameters.clone()
                )

                if (finishProgressionEventData != null) {
                    // Start and finish progression events share the "pe" code, so excluding a name
                    // blocks both ends of that progression.
                    if (Validator.isExcluded("pe", eventName)) {
                        return@runIncoming
                    }

                    finishProgressionEvent(
                        finishProgressionEventData.eventName,
                        finishProgressionEventData.parameters
                    )
                }
            } ?: validateInitialization("finishProgressionEvent")
        }
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        QueueManager.runIncoming {
            // With no logic set, the handler is still called with 0 on the queue thread, so
            // callers waiting on it are not left hanging. The error is logged after the handler
            // returns.
            analyticsLogic?.getCurrentLevel(completionHandler) ?: run {
                completionHandler.invoke(0)
                validateInitialization("getCurrentLevel")
            }
        }
    }

    /**
     * Read directly, not queued. Before initialize, it falls back to the eventParamsCount of a
     * freshly built default configuration.
     */
    override fun getCustomEventParamsCount() = analyticsLogic?.customEventParamsCount
        ?: ConfigEntry.setDefaultConfiguration().eventParamsCount

    override fun getCustomUrl(callback: (String) -> Unit) {
        // Calls back immediately on the caller's thread with the shared API value. It needs no
        // initialization and is not ordered with queued calls.
        callback.invoke(API.TEST_CUSTOM_URL)
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getDeviceId(completionHandler) ?: run {
                completionHandler.invoke("")
                validateInitialization("getDeviceId")
            }
        }
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getObfuscatedAccountId(completionHandler) ?: run {
                completionHandler.invoke("")
                validateInitialization("getObfuscatedAccountId")
            }
        }
    }

    override fun getProxyUrl(callback: (String) -> Unit) {
        callback.invoke(API.TEST_PROXY_URL)
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getSDKVersion(completionHandler) ?: run {
                completionHandler.invoke("")
                validateInitialization("getSDKVersion")
            }
        }
    }

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getTrackingAvailability(completionHandler) ?: run {
                // The fallback reports true, so before initialize, tracking reads as available.
                completionHandler.invoke(true)
                validateInitialization("getTrackingAvailability")
            }
        }
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getUserId(completionHandler) ?: run {
                completionHandler.invoke("")
                validateInitialization("getUserId")
            }
        }
    }

    /**
     * Runs on the caller's thread. It stores the logic first and then registers the listener, so
     * any lifecycle event that arrives afterwards finds the field already set.
     */
    override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
        this.analyticsLogic = analyticsLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun levelUp(level: Int, balances: Map<String, Long>) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                // balances.toMap() copies the map when the block runs, so validation works on its
                // own copy instead of the caller's map.
                val levelUpBalances = ValidatorRules.validateLevelUp(level, balances.toMap())
                if (!Validator.isExcluded("lu", null) && levelUpBalances != null) {
                    levelUp(level, levelUpBalances)
                }
            } ?: validateInitialization("levelUp")
        }
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String>) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                // No key is passed to the "rf" check, so referrer data can only be excluded as a
                // whole.
                val validatedReferrer = ValidatorRules.validateReferrer(utmData)
                if (validatedReferrer != null) {
                    if (Validator.isExcluded("rf", null)) {
                        return@runIncoming
                    }

                    referrer(validatedReferrer)
                }
            } ?: validateInitialization("referrer")
        }
    }

    override fun replaceUserId(fromUserId: String, toUserId: String) {
        QueueManager.runIncoming {
            // There is no exclusion check here. Either the validated pair is forwarded, or a
            // cancellation notice is issued through ValidatorRules.
            analyticsLogic?.run {
                val replaceUserIdData = ValidatorRules.validateReplaceUserId(
                    "replaceUserId",
                    fromUserId,
                    toUserId
                )

                replaceUserIdData?.let {
                    replaceUserId(replaceUserIdData.fromUserId, replaceUserIdData.toUserId)
                    // This return skips the cancellation notice below. It is reached only when
                    // validation returned a non-null result.
                    return@runIncoming
                }
                ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
            } ?: validateInitialization("replaceUserId")
        }
    }

    override fun setCustomUrl(url: String) {
        // Writes shared API state at once, not through the queue, so a queued call already waiting
        // will see the new value when it runs.
        API.TEST_CUSTOM_URL = url
    }

    override fun setProxyUrl(url: String) {
        API.TEST_PROXY_URL = url
    }

    override fun setUserId(newUserId: String) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                // Validation and the cancellation notice use the label "SetUserId", which also
                // names the method in the initialization error.
                val userIdValidated = ValidatorRules.validateUserId("SetUserId", newUserId)
                userIdValidated?.let {
                    setUserId(it)
                    return@runIncoming
                }
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
            } ?: validateInitialization("SetUserId")
        }
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val socialNetworkValidated = ValidatorRules.validateSocialNetworkConnect(socialNetwork)
                if (socialNetworkValidated != null) {
                    // Filtered by the validated network name, not the raw argument.
                    if (Validator.isExcluded("sc", socialNetworkValidated)) {
                        return@runIncoming
                    }

                    socialNetworkConnect(socialNetworkValidated)
                }
            } ?: validateInitialization("socialNetworkConnect")
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val socialNetworkPostData = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason)

                if (socialNetworkPostData != null) {
                    // Filtered by the validated network name. The reason string plays no part in
                    // exclusion.
                    if (Validator.isExcluded("sp", socialNetworkPostData.name)) {
                        return@runIncoming
                    }

                    socialNetworkPost(
                        socialNetworkPostData.name,
                        socialNetworkPostData.reason
                    )
                }
            } ?: validateInitialization("socialNetworkPost")
        }
    }

    override fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val startProgressionEventData = ValidatorRules.validateStartProgressionEvent(
                    eventName,
                    parameters.clone()
                )

                if (startProgressionEventData != null) {
                    // The raw eventName is used for exclusion and is also forwarded, alongside
                    // only the validated parameters.
                    if (Validator.isExcluded("pe", eventName)) return@runIncoming

                    startProgressionEvent(eventName, startProgressionEventData)
                }
            } ?: validateInitialization("startProgressionEvent")
        }
    }

    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val virtualCurrencyPaymentData = ValidatorRules.validateVirtualCurrencyPayment(
                    purchaseId,
                    purchaseType,
                    purchaseAmount,
                    resources.toMap()
                )

                if (virtualCurrencyPaymentData != null) {
                    // Filtered by the raw purchaseId. purchaseAmount is forwarded as received,
                    // while the resources sent on are the validated boundedResources.
                    if (Validator.isExcluded("vp", purchaseId)) {
                        return@runIncoming
                    }

                    virtualCurrencyPayment(
                        virtualCurrencyPaymentData.purchaseId,
                        virtualCurrencyPaymentData.purchaseType,
                        purchaseAmount,
                        virtualCurrencyPaymentData.boundedResources
                    )
                }
            } ?: validateInitialization("virtualCurrencyPayment")
        }
    }

    /**
     * Not queued. It returns null before initialize, so callers must handle a missing active user.
     */
    override fun getActiveUserId() = analyticsLogic?.activeUserId

    /**
     * Before initialize, it defaults to 1.
     */
    override fun getCountingFlag() = analyticsLogic?.countingFlag ?: 1

    /**
     * Before initialize, it defaults to an empty map.
     */
    override fun getUsersData() = analyticsLogic?.usersData ?: mapOf()

    override fun sendBufferedEvents() {
        QueueManager.runIncoming {
            // This and setTrackingAvailability have no validation or exclusion step. They forward
            // directly once a logic object is set.
            analyticsLogic?.sendBufferedEvents() ?: validateInitialization("sendBufferedEvents")
        }
    }

    override fun setCurrentLevel(currentLevel: Int) {
        QueueManager.runIncoming {
            analyticsLogic?.run {

                // The level must lie within the bounds 1 and Int.MAX_VALUE - 1. For example,
                // setCurrentLevel(0) falls below 1, so the call is cancelled with a notice instead
                // of being forwarded.
                if (Validator.inInterval(
                        "SetCurrentLevel",
                        "The level argument value",
                        currentLevel,
                        1,
                        Int.MAX_VALUE - 1
                    )
                ) {
                    setCurrentLevel(currentLevel)
                } else {
                    ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
                }
            } ?: validateInitialization("setCurrentLevel")
        }
    }

    override fun setTrackingAvailability(availability: Boolean) {
        QueueManager.runIncoming {
            analyticsLogic?.setTrackingAvailability(availability)
                ?: validateInitialization("setTrackingAvailability")
        }
    }

    override fun startActivity() {
        QueueManager.runIncoming {
            // Unlike the other queued methods, this one and stopActivity log nothing when no logic
            // is set; the call is silently skipped.
            analyticsLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.stopActivity()
        }
    }

    override fun tutorial(step: Int) {
        QueueManager.runIncoming {
            analyticsLogic?.run {
                val tutorialStep = ValidatorRules.validateTutorial(step)
                // The step is validated before the exclusion check, and that validated step serves
                // as the "tr" exclusion key, so single steps can be filtered out.
                if (tutorialStep != null && !Validator.isExcluded("tr", tutorialStep)) {
                    tutorial(tutorialStep)
                }
            } ?: validateInitialization("tutorial")
        }
    }
}
