package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.domain.User;
import com.eltenix.analytics.internal.domain.events.IEncodable;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Stores events per user until ReportService packs them into a report.
 */
public interface IEventsService {

    /**
     * Stores the event for the active user.
     */
    void addEvent(IEncodable event);

    /**
     * Stores the event for the given user.
     */
    void addEvent(IEncodable event, User user);

    void removeAllEvents();

    void removeInactiveUsers(List<User> users);

    /**
     * Called after each stored event while the stored events of all users number at least the SDK
     * config's count for a request.
     */
    void setOnFullStackAction(Function0<Unit> action);
}
