package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.domain.User;
import com.eltenix.analytics.internal.domain.events.IEncodable;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Packs stored events into reports and sends them to the backend.
 */
public interface IReportService {

    /**
     * Packs the stored events into reports, then sends every stored report; a report the backend
     * does not accept stays stored for the next call. Does nothing while sending is stopped.
     */
    void sendBufferedEvents();

    /**
     * Sends one event for the active user at once, without storing it.
     */
    void sendFlashEvent(IEncodable event);

    void removeAllReports();

    void removeInactiveUsers(List<User> users);

    /**
     * Called after a call of sendBufferedEvents has delivered at least one report.
     */
    void setOnReportSendAction(Function0<Unit> action);
}
