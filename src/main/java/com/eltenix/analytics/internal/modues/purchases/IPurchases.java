package com.eltenix.analytics.internal.modues.purchases;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IPurchases {

    void realCurrencyPayment(String orderId, double amount, String productId, String currencyCode);

    /**
     * Takes the same leading arguments as realCurrencyPayment, with a purchase token before the
     * currency code and a payment type at the end.
     */
    void autoPayment(String orderId, double amount, String productId, String purchaseToken, String currencyCode, int paymentType);

    void subscriptionHistory(List<String> subscriptions);

    void subscriptionPayment(String orderId, double amount, String productId, String currencyCode);

    void autoPurchaseIsInitialized();

    /**
     * Both checks report a Boolean through the callback instead of returning it.
     */
    void isNeedRestoreHistory(Function1<? super Boolean, Unit> callback);

    void isRestoreTransactionHistoryRequired(Function1<? super Boolean, Unit> callback);
}
