/*
 * Sends a payment receipt to the backend for verification and returns the backend's verdict as it
 * is. The receipt's JSON is wrapped with the state manager's identifiers, and the request is made
 * with the app key.
 */
package com.eltenix.analytics.internal.services.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * Posts the receipt to /v2/verify/payment with the ids of the active user.
 */
internal class AntiCheatService(
    private val stateManager: IStateManager,
    private val backendRepository: IBackendRepository
) : IAntiCheatService {

    override fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse =
        backendRepository.sendVerifyReceipt(
            stateManager.appKey,
            BackendMessage(receipt.toJson(), stateManager.getIdentifiers())
        )
}
