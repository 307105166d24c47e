/*
 * Declares user-profile operations keyed by string: reading a PeopleParameter through a completion
 * callback, setting or incrementing one, unsetting a list of keys, clearing the user and preparing
 * callbacks.
 */
package com.eltenix.analytics.internal.modues.people;

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IPeopleLogic {

    void prepareCallBacks();

    void getValue(String key, Function1<? super PeopleParameter, Unit> completion);

    void setValue(String key, PeopleParameter value);

    void increment(String key, PeopleParameter value);

    void unset(List<String> keys);

    void clearUser();
}
