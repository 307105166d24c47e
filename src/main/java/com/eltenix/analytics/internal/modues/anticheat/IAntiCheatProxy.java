/*
 * Declares a proxy that is given an IAntiCheatLogic through initialize; it verifies payments from
 * store name, product id and receipt strings, answering through a completion callback.
 */
package com.eltenix.analytics.internal.modues.anticheat;

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IAntiCheatProxy {

    void initialize(IAntiCheatLogic antiCheatLogic);

    void verifyPaymentWithCompletion(String storeName, String productId, String receiptData, Function1<? super DTDVerifyResponse, Unit> completion);
}
