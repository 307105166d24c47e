package com.eltenix.analytics.internal.platform.repository;

import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult;

public interface IGoogleApiRepository {

    /**
     * The Google advertising id with its limit-ad-tracking flag, or the reason it could not be read.
     */
    GoogleAdvertisingIdResult getAdvertisingId();
}
