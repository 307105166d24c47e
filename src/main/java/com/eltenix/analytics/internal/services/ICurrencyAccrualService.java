package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.domain.User;
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource;

import java.util.List;
import java.util.Map;

/**
 * Pending currency accruals per user, flushed as one CurrencyAccrual event.
 */
public interface ICurrencyAccrualService {

    /**
     * Stores the accrual for the active user.
     */
    void addCurrencyAccrual(CurrencyAccrualResource resource);

    /**
     * Earned totals as source to (currency name to amount), for the given user or the active one
     * when null, over at most numberOfCurrencies currency names.
     */
    Map<String, Map<String, Long>> getEarnedResources(int numberOfCurrencies, User user);

    Map<String, Map<String, Long>> getBoughtResources(int numberOfCurrencies, User user);

    /**
     * Time of the user's latest stored accrual, or null when there is none.
     */
    Long getLastCreatedTime(User user);

    /**
     * True when the active user has a pending accrual.
     */
    boolean isContainsCurrencyAccrual();

    void removeResources(User user);

    void removeResourcesForActiveUser();

    void removeInactiveUsers(List<User> users);

    void removeAllResources();
}
