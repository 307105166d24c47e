/*
 * Checks purchase-verification requests before handing them to the IAntiCheatLogic set by
 * initialize. Each request runs on the QueueManager anti-cheat queue, so the completion handler is
 * called from that queue. If initialize has not run, an error is logged and the handler receives
 * ReceiptInternalError. If Validator finds any argument null or empty, the handler receives
 * ReceiptNotValid. Otherwise the three strings become a Receipt, and the logic produces the
 * response.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

internal class AntiCheatProxy : IAntiCheatProxy {

    private var antiCheatLogic: IAntiCheatLogic? = null
    /**
     * Method and argument labels that are passed to Validator for its error messages.
     */
    private val method = "AntiCheat"
    private val receiptArg = "The receipt name argument value"
    private val signatureArg = "The signature name argument value"
    private val publicKeyArg = "The publicKey name argument value"

    override fun initialize(antiCheatLogic: IAntiCheatLogic) {
        this.antiCheatLogic = antiCheatLogic
    }

    override fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit,
    ) {
        QueueManager.runAntiCheatQueue {
            if (antiCheatLogic == null) {
                Logger.error(
                    "In the verifyPayment method an error has occurred: The SDK is not initialized yet!"
                )
                completionHandler(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
                return@runAntiCheatQueue
            }
            Validator.run {
                // All three arguments are validated so that each invalid one gets reported
                val isReceiptValid = notNullOrEmpty(method, receiptArg, receipt)
                val isSignatureValid = notNullOrEmpty(method, signatureArg, signature)
                val isPublicKeyValid = notNullOrEmpty(method, publicKeyArg, publicKey)
                // For example, a blank signature alone makes isSignatureValid false, so the
                // handler gets ReceiptNotValid and the logic is never called.
                if (isReceiptValid && isSignatureValid && isPublicKeyValid)
                    antiCheatLogic?.verifyPaymentWithCompletion(
                        Receipt(receipt, signature, publicKey),
                        completionHandler
                    )
                else completionHandler(DTDVerifyResponse(DTDReceiptStatus.ReceiptNotValid, null))
            }
        }
    }
}
