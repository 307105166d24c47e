package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.backend.ConfigEntry;
import com.eltenix.analytics.internal.domain.DeviceIdentifiers;
import com.eltenix.analytics.internal.domain.events.correncyPayment.Transaction;
import com.eltenix.analytics.internal.managers.DTDPlatformOwner;
import com.eltenix.analytics.internal.platform.AdvertisingIdResult;

import org.json.JSONObject;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The active project: its SDK config, tracking flag and referrer mark, and the facts of the
 * device it runs on.
 */
public interface IProjectService {

    /**
     * Stores the SDK config in the project; the user counting mode it carried before is kept for
     * checkIfNeedRemoveUsersData.
     */
    void applyConfig(ConfigEntry config);

    /**
     * True when the last applied config turned user counting off: the data of users other than
     * the active one is no longer needed.
     */
    boolean checkIfNeedRemoveUsersData();

    DeviceConstants getDeviceConstants();

    DeviceResolution getDeviceResolution();

    /**
     * The purchases that are still purchased, grouped by product with their order ids.
     */
    List<Transaction> getActualPurchaseList(List<JSONObject> purchases);

    /**
     * The advertising id of the device's platform (Google or Huawei), or none.
     */
    AdvertisingIdResult getAdvertisingId();

    DeviceIdentifiers getDeviceIdentifiers();

    DTDPlatformOwner getDeviceOwner();

    int getNumberOfCurrencies();

    /**
     * A one-way hash (SHA-256, hex) of the active user's id, for the store's obfuscated account id.
     */
    String getObfuscatedAccountId();

    /**
     * Reads the install referrer from the Play Store service; the handler gets it on the incoming
     * queue, and is not called when there is none.
     */
    void getReferrerData(Function1<? super String, Unit> handler);

    String getSDKVersion();

    boolean getTrackingAvailable();

    void setTrackingAvailable(boolean available);

    boolean isRefererSent();

    void setRefererSent(boolean sent);

    boolean isUserCounting();

    /**
     * The most parameters a custom event may carry.
     */
    int paramsCount();

    /**
     * Hands the exclusions and limits of the current SDK config to the validator.
     */
    void updateValidator();
}
