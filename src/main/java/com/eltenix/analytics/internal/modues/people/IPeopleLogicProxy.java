package com.eltenix.analytics.internal.modues.people;

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IPeopleLogicProxy {

    void initialize(IPeopleLogic logic);

    /**
     * Every call here takes a userId, which the IPeopleLogic methods do not; in unset the userId
     * comes first.
     */
    void getValue(String key, String userId, Function1<? super PeopleParameter, Unit> completion);

    void setValue(String key, String userId, PeopleParameter value);

    void setReservedValue(String key, String userId, PeopleParameter value);

    void increment(String key, String userId, PeopleParameter value);

    void unset(String userId, List<String> keys);

    void clearUser(String userId);
}
