/*
 * Verifies a receipt synchronously through the factory's anti-cheat service and passes the
 * response straight to the completion handler, on the calling thread.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.core.IServicesFactory

internal class AntiCheatLogic(
    serviceFactory: IServicesFactory
) : IAntiCheatLogic {
    private var antiCheatService = serviceFactory.antiCheatService

    override fun verifyPaymentWithCompletion(receipt: Receipt, completionHandler: (DTDVerifyResponse) -> Unit) {
        completionHandler(antiCheatService.receiveReceiptStatus(receipt = receipt))
    }

}
