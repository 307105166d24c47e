package com.eltenix.analytics.external.anticheat

/**
 * Result of a payment verification: valid, not valid, or not verified because of a server or an
 * SDK error.
 */
enum class DTDReceiptStatus {
    ReceiptValid, ReceiptNotValid, ReceiptServerError, ReceiptInternalError
}
