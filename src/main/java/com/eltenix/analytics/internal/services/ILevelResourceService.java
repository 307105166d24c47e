package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.domain.User;
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource;

import java.util.List;
import java.util.Map;

/**
 * Resources earned, bought and spent by the active user on the current level, reported with
 * LevelUp.
 */
public interface ILevelResourceService {

    /**
     * Stores the resource for the active user.
     */
    void addLevelResource(LevelResource resource);

    /**
     * Totals by currency name for the active user, over at most numberOfCurrencies names.
     */
    Map<String, Long> getSpendResources(int numberOfCurrencies);

    Map<String, Long> getEarnedResources(int numberOfCurrencies);

    Map<String, Long> getBoughtResources(int numberOfCurrencies);

    void removeResourcesForActiveUser();

    void removeInactiveUsers(List<User> users);

    void removeAllResources();
}
