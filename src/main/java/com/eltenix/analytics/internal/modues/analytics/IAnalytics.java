/*
 * Declares the analytics operations for events, identity and settings. Reporting calls return
 * nothing, a few getters return their value directly, and the rest hand their result to a Kotlin
 * Function1 callback instead of returning it. Resource maps are keyed by name, with Long values
 * for balances and level-ups but Integer values for virtual currency payments, so callers must
 * build the map type each method expects.
 */
package com.eltenix.analytics.internal.modues.analytics;

import com.eltenix.analytics.external.analytics.DTDAccrualType;
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters;
import com.eltenix.analytics.external.analytics.DTDReferralProperty;
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IAnalytics {

    int getCountingFlag();

    String getActiveUserId();

    void startActivity();

    void stopActivity();

    void setUserId(String userId);

    void replaceUserId(String oldUserId, String newUserId);

    void currentBalance(Map<String,Long> resources);

    void currencyAccrual(String currencyName, int amount, String source, DTDAccrualType accrualType);

    void virtualCurrencyPayment(String itemId, String itemType, int itemsAmount, Map<String,Integer> resources);

    void customEvent(String customEventName, Map<String, Object> parameters);

    void startProgressionEvent(String eventName, DTDStartProgressionEventParameters params);

    void finishProgressionEvent(String eventName, DTDFinishProgressionEventParameters params);

    void levelUp(int level, Map<String,Long> resources);

    void referrer(Map<DTDReferralProperty,String> utmData);

    int getCustomEventParamsCount();

    void tutorial(int step);

    /**
     * These getters return nothing; the value arrives as the callback's argument, typed String,
     * Integer or Boolean depending on the method, so callers cannot read it synchronously.
     */
    void getDeviceId(Function1<? super String, Unit> callback);

    void getUserId(Function1<? super String, Unit> callback);

    void getSDKVersion(Function1<? super String, Unit> callback);

    void getCurrentLevel(Function1<? super Integer, Unit> callback);

    void setCurrentLevel(int currentLevel);

    void setTrackingAvailability(boolean isGranted);

    void getTrackingAvailability(Function1<? super Boolean, Unit> callback);

    /**
     * Revenue is a double; placement and unit are optional strings.
     */
    void adImpression(String network, double revenue, String placement, String unit);

    void getObfuscatedAccountId(Function1<? super String, Unit> callback);

    /**
     * Returned directly, unlike the callback getters; each string key maps to an Integer value.
     */
    Map<String,Integer> getUsersData();

    void socialNetworkConnect(String socialNetwork);

    void socialNetworkPost(String socialNetwork, String reason);

    void sendBufferedEvents();
}
