/*
 * Purchase entry points: initialize takes an IPurchases instance, the payment calls report real
 * currency, subscription and automatic payments, and the last two answer through a Kotlin
 * Function1 callback given a Boolean.
 */
package com.eltenix.analytics.internal.modues.purchases;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IPurchasesProxy {

    void initialize(IPurchases purchasesLogic);

    void realCurrencyPayment(String orderId, double price, String productId, String currencyCode);

    void subscriptionPayment(String orderId, double price, String productId, String currencyCode);

    void autoPayment(String orderId, double price, String productId, String purchaseToken, String currencyCode, int autoPaymentType);

    void subscriptionHistory(List<String> purchaseList);

    void autoPurchaseIsInitialized();

    void isNeedRestoreHistory(Function1<? super Boolean, Unit> callback);

    void isRestoreTransactionHistoryRequired(Function1<? super Boolean, Unit> callback);
}
