/*
 * Signs a receipt with a fresh RSA key. Then the original, a tampered copy and an empty string are
 * passed through verifyPaymentWithCompletion with the same signature and the Base64 public key.
 * The answers arrive asynchronously, and the test waits until all three are in. The asserts rely
 * on the answers coming back in the order of the calls.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.ReceiptNotValid
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.ReceiptValid
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** The backend checks the receipt's signature; an empty receipt is rejected without a request. */
class VerifyPaymentTest : CoreTestBase() {

    @Test
    fun signedReceiptIsValidForgedIsNotEmptyIsRejected() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val receipt = """{"orderId":"GPA.1","productId":"gems"}"""
        // SHA1withRSA over the receipt's bytes. The tampered copy changes gems to coins, so this
        // signature no longer matches it.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private); update(receipt.toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        // The completions run asynchronously, so the answers go into a concurrent list that the
        // test polls through eventually.
        val answers = CopyOnWriteArrayList<DTDVerifyResponse>()
        // One queue runs the checks in order.
        for (text in listOf(receipt, receipt.replace("gems", "coins"), "")) {
            core.antiCheatProxy.verifyPaymentWithCompletion(text, signature, key) { answers.add(it) }
        }
        assertTrue(eventually { answers.size == 3 })

        // A valid receipt is answered with the receipt text itself as the message.
        assertEquals(DTDVerifyResponse(ReceiptValid, receipt), answers[0])
        assertEquals(DTDVerifyResponse(ReceiptNotValid, "signature does not match"), answers[1])
        // No backend text: the proxy answered without asking the backend.
        assertEquals(DTDVerifyResponse(ReceiptNotValid, null), answers[2])
    }
}
