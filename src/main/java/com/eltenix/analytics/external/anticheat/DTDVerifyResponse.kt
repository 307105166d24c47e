package com.eltenix.analytics.external.anticheat

/**
 * The status of a verified receipt and the backend's verification text, if it gave one.
 */
data class DTDVerifyResponse(
    val receiptStatus: DTDReceiptStatus,
    val verificationResult: String?
)
