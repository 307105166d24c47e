package com.eltenix.analytics.internal.platform.repository;

import com.eltenix.analytics.internal.platform.HuaweiTokenData;

public interface IHuaweiApiRepository {

    /**
     * The Huawei advertising id (OAID); a failure is carried in the result, not thrown.
     */
    HuaweiTokenData getTokenData();
}
