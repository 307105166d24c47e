package com.eltenix.analytics.internal.modues.purchases;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IPurchases {

    void realCurrencyPayment(String purchaseItem, double purchaseAmount, String currencyIsoCode, String orderId);

    /**
     * Takes the same leading arguments as realCurrencyPayment, plus a subscription token and a
     * quantity.
     */
    void autoPayment(String purchaseItem, double purchaseAmount, String currencyIsoCode, String orderId, String subscriptionToken, int quantity);

    void subscriptionHistory(List<String> subscriptions);

    void subscriptionPayment(String productId, double price, String purchaseToken, String orderId);

    void autoPurchaseIsInitialized();

    /**
     * Both checks report a Boolean through the callback instead of returning it.
     */
    void isNeedRestoreHistory(Function1<? super Boolean, Unit> callback);

    void isRestoreTransactionHistoryRequired(Function1<? super Boolean, Unit> callback);
}
