/*
 * Declares payment verification from a Receipt, reporting the DTDVerifyResponse through a
 * completion callback rather than a return value.
 */
package com.eltenix.analytics.internal.modues.anticheat;

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IAntiCheatLogic {

    void verifyPaymentWithCompletion(Receipt receipt, Function1<? super DTDVerifyResponse, Unit> completion);
}
