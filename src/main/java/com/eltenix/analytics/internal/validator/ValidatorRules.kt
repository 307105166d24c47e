/*
 * Checks the arguments of each public API call against fixed length limits and the SDK config held
 * by Validator, and builds the data the caller sends. Required arguments are checked in order with
 * short-circuiting, so only the first failure is logged. Optional texts and resource maps are then
 * filtered: bad entries are dropped with a warning instead of rejecting the call. The progression
 * validators change and return the parameters object they receive rather than copying it.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * The rules of the public API calls. Each returns the data to send, with invalid optional parts
 * dropped, or null when the call must be dropped; every rejection is logged.
 */
internal object ValidatorRules {
    /**
     * Limit in characters (String length) for names, keys and most ids.
     */
    const val NAME_LENGTH = 72
    /**
     * Limit for free text: custom event string values, referrer values, and order and product ids.
     */
    const val TEXT_LENGTH = 255
    /**
     * Limit for user ids; validateUserId also accepts a length of zero.
     */
    const val USER_ID_LENGTH = 64

    data class AdImpressionData(val network: String, val revenue: Double, val placement: String?, val unit: String?)
    data class CurrencyAccrualData(val currencyName: String, val source: String)
    data class CustomEventData(val name: String, val params: Map<String, Any>)
    data class FinishProgressionEventData(val eventName: String, val parameters: DTDFinishProgressionEventParameters)
    data class ReplaceUserIdData(val fromUserId: String, val toUserId: String)
    data class SocialNetworkPostData(val name: String, val reason: String)
    data class VirtualCurrencyPaymentData(val purchaseId: String, val purchaseType: String, val boundedResources: Map<String, Int>)
    data class PaymentData(val orderId: String, val price: Double, val productId: String, val currencyCode: String)

    /**
     * matches needs the whole string, so "USD" passes while "usd" and "USDT" fail.
     */
    private val currencyCodePattern = Regex("[A-Z]{3}")

    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.warning("The $method method execution was canceled")
    }

    /** An optional text: null stays null, an invalid one is dropped with a warning. */
    private fun optional(method: String, argName: String, value: String?): String? {
        // An invalid value is logged twice: as an error by Validator, then as a warning that the
        // argument is ignored.
        if (value == null || Validator.isValidString(method, argName, value, NAME_LENGTH)) return value
        Logger.warning("In the $method method $argName is ignored")
        return null
    }

    /** Keeps the entries with a valid name and an amount accepted by [amountValid]. */
    private fun <T> resources(method: String, argName: String, map: Map<String, T>, amountValid: (T) -> Boolean) =
        map.filter { (name, amount) ->
            val valid = Validator.isValidString(method, "$argName name", name, NAME_LENGTH) && amountValid(amount)
            // Filtering keeps the map's order, and a rejected entry removes only itself. With a
            // positive check, {gold: 5, gems: 0} becomes {gold: 5}.
            if (!valid) Logger.warning("In the $method method $argName [$name] with amount [$amount] is ignored")
            valid
        }

    fun validateAdImpression(network: String, revenue: Double, placement: String?, unit: String?): AdImpressionData? {
        val method = "adImpression"
        // The network and a positive, finite revenue are required; placement and unit may be
        // dropped without rejecting the impression.
        if (!Validator.isValidString(method, "The network argument value", network, NAME_LENGTH) ||
            !Validator.isPositive(method, "The revenue argument value", revenue)
        ) return null
        return AdImpressionData(
            network,
            revenue,
            optional(method, "The placement argument value", placement),
            optional(method, "The unit argument value", unit)
        )
    }

    fun validateCurrencyAccrual(currencyName: String, currencyAmount: Int, source: String): CurrencyAccrualData? {
        val method = "currencyAccrual"
        // The amount must be at least 1 but is not part of the result, so callers keep their own
        // copy.
        if (!Validator.isValidString(method, "The currencyName argument value", currencyName, NAME_LENGTH) ||
            !Validator.inInterval(method, "The currencyAmount argument value", currencyAmount, 1, Int.MAX_VALUE) ||
            !Validator.isValidString(method, "The source argument value", source, NAME_LENGTH)
        ) return null
        return CurrencyAccrualData(currencyName, source)
    }

    fun validateCurrentBalance(balances: Map<String, Long>): Map<String, Long>? {
        val valid = resources("currentBalance", "The balance", balances) { it >= 0 }
        // An empty input or all-invalid balances reject the call; a partly valid map is sent
        // without its invalid entries.
        if (valid.isEmpty()) {
            Validator.fail("currentBalance", "there is no valid balance")
            return null
        }
        return valid
    }

    /**
     * Parameters with an invalid name or a value other than a number, a string or a boolean are
     * dropped; so are those past the SDK config's parameter count.
     */
    fun validateCustomEvent(eventName: String, parameters: Map<String?, Any?>): CustomEventData? {
        val method = "customEvent"
        if (!Validator.isValidString(method, "The eventName argument value", eventName, NAME_LENGTH)) return null
        val params = LinkedHashMap<String, Any>()
        val maxCount = Validator.config.eventParamsCount
        // Iteration follows the caller's map order, so past eventParamsCount the earliest valid
        // parameters are kept. With a limit of 2 and valid a, b and c, a and b are kept and c is
        // logged.
        for ((key, value) in parameters) {
            // A null value fails this check. The name check before it rejects a null key, so the
            // !! in the else branch only sees non-null values.
            val validValue = value is Number || value is Boolean || (value is String && value.length <= TEXT_LENGTH)
            when {
                // isValidString already logged the invalid name, so nothing more is logged here.
                !Validator.isValidString(method, "The parameter name", key, NAME_LENGTH) -> {}
                !validValue -> Validator.fail(method, "the parameter [$key] value [$value] is not supported")
                params.size >= maxCount -> Validator.fail(method, "the parameter [$key] is past the limit of $maxCount parameters")
                else -> params[key!!] = value!!
            }
        }
        // An event whose parameters were all dropped is still sent, with an empty map.
        return CustomEventData(eventName, params)
    }

    fun validateStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        val method = "startProgressionEvent"
        if (!Validator.isValidString(method, "The eventName argument value", eventName, NAME_LENGTH)) return null
        // Changes the caller's object: an invalid source is cleared to null.
        parameters.source = optional(method, "The source value", parameters.source)
        return parameters
    }

    fun validateFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ): FinishProgressionEventData? {
        val method = "finishProgressionEvent"
        if (!Validator.isValidString(method, "The eventName argument value", eventName, NAME_LENGTH)) return null
        // A negative duration is clamped to 0 on the caller's object instead of rejecting the
        // event.
        if (parameters.duration < 0) {
            Logger.warning("In the $method method the negative duration [${parameters.duration}] is ignored")
            parameters.duration = 0
        }
        // Only positive amounts remain; a fully rejected map becomes an empty map, not null.
        parameters.spent = parameters.spent?.let { resources(method, "The spent resource", it) { amount -> amount > 0 }.toMutableMap() }
        parameters.earned = parameters.earned?.let { resources(method, "The earned resource", it) { amount -> amount > 0 }.toMutableMap() }
        return FinishProgressionEventData(eventName, parameters)
    }

    fun validateLevelUp(level: Int, balances: Map<String, Long>): Map<String, Long>? {
        val method = "levelUp"
        // The upper bound is Int.MAX_VALUE - 1. Balances are optional, so an all-invalid map gives
        // an empty map, not null.
        if (!Validator.inInterval(method, "The level argument value", level, 1, Int.MAX_VALUE - 1)) return null
        return resources(method, "The balance", balances) { it >= 0 }
    }

    fun validateReferrer(utmData: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        val method = "referrer"
        // Each value is checked against TEXT_LENGTH; the keys are not checked.
        val valid = utmData.filter { (key, value) ->
            Validator.isValidString(method, "The $key value", value, TEXT_LENGTH)
        }
        if (valid.isEmpty()) {
            Validator.fail(method, "there is no valid referrer value")
            return null
        }
        return valid
    }

    /** An empty id is valid here: it switches back to the default user. */
    fun validateUserId(method: String, userId: String): String? =
        if (Validator.inInterval(method, "The userId length", userId.length, 0, USER_ID_LENGTH)) userId else null

    fun validateReplaceUserId(method: String, fromUserId: String, toUserId: String): ReplaceUserIdData? {
        // Both ids must be non-empty here, unlike validateUserId.
        if (!Validator.isValidString(method, "The fromUserId argument value", fromUserId, USER_ID_LENGTH) ||
            !Validator.isValidString(method, "The toUserId argument value", toUserId, USER_ID_LENGTH)
        ) return null
        return ReplaceUserIdData(fromUserId, toUserId)
    }

    fun validateSocialNetworkConnect(socialNetwork: String): String? =
        socialNetwork.takeIf {
            Validator.isValidString("socialNetworkConnect", "The socialNetwork argument value", it, NAME_LENGTH)
        }

    fun validateSocialNetworkPost(socialNetwork: String, reason: String): SocialNetworkPostData? {
        val method = "socialNetworkPost"
        if (!Validator.isValidString(method, "The socialNetwork argument value", socialNetwork, NAME_LENGTH) ||
            !Validator.isValidString(method, "The reason argument value", reason, NAME_LENGTH)
        ) return null
        return SocialNetworkPostData(socialNetwork, reason)
    }

    fun validateVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ): VirtualCurrencyPaymentData? {
        val method = "virtualCurrencyPayment"
        if (!Validator.isValidString(method, "The purchaseId argument value", purchaseId, NAME_LENGTH) ||
            !Validator.isValidString(method, "The purchaseType argument value", purchaseType, NAME_LENGTH) ||
            !Validator.inInterval(method, "The purchaseAmount argument value", purchaseAmount, 1, Int.MAX_VALUE)
        ) return null
        // At least one positive resource is required; purchaseAmount is checked but not returned.
        val spent = resources(method, "The resource", resources) { it > 0 }
        if (spent.isEmpty()) {
            Validator.fail(method, "there is no valid resource")
            return null
        }
        return VirtualCurrencyPaymentData(purchaseId, purchaseType, spent)
    }

    /** Steps below -2 are rejected. */
    fun validateTutorial(step: Int): Int? =
        step.takeIf { Validator.inInterval("tutorial", "The step argument value", it, -2, Int.MAX_VALUE) }

    fun validatePayment(method: String, orderId: String, price: Double, productId: String, currencyCode: String): PaymentData? {
        // orderId and productId may reach TEXT_LENGTH, not just NAME_LENGTH.
        if (!Validator.isValidString(method, "The orderId argument value", orderId, TEXT_LENGTH) ||
            !Validator.isPositive(method, "The price argument value", price) ||
            !Validator.isValidString(method, "The productId argument value", productId, TEXT_LENGTH)
        ) return null
        if (!currencyCodePattern.matches(currencyCode)) {
            Validator.fail(method, "The currencyCode argument value [$currencyCode] is not a three-letter ISO 4217 code")
            return null
        }
        return PaymentData(orderId, price, productId, currencyCode)
    }

    /** Purchases that are not JSON objects are dropped. */
    fun validateSubscriptionHistory(purchaseList: List<String>): List<JSONObject>? {
        val method = "subscriptionHistory"
        // Each string is parsed on its own, so one bad purchase drops only itself.
        val purchases = purchaseList.mapNotNull {
            try {
                JSONObject(it)
            } catch (e: Exception) {
                Validator.fail(method, "the purchase [$it] is not a JSON object")
                null
            }
        }
        // Returns null only when every given purchase failed; an empty input returns an empty
        // list.
        if (purchases.isEmpty() && purchaseList.isNotEmpty()) return null
        return purchases
    }
}
