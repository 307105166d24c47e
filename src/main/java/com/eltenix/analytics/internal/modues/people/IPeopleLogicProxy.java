package com.eltenix.analytics.internal.modues.people;

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IPeopleLogicProxy {

    void initialize(IPeopleLogic logic);

    /**
     * Every call here takes the calling method's name first, which the IPeopleLogic methods do
     * not; it names the method in validation and error messages.
     */
    void getValue(String methodName, String key, Function1<? super PeopleParameter, Unit> completion);

    void setValue(String methodName, String key, PeopleParameter value);

    void setReservedValue(String methodName, String key, PeopleParameter value);

    void increment(String methodName, String key, PeopleParameter value);

    void unset(String methodName, List<String> keys);

    void clearUser(String methodName);
}
