package com.eltenix.analytics.internal.services.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * Verifies a payment receipt with the backend.
 */
internal interface IAntiCheatService {

    /**
     * Blocks until the backend answers.
     */
    fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse
}
