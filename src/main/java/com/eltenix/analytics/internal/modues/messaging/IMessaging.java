/*
 * Takes push token updates, plus push receipts and openings with their time and id.
 */
package com.eltenix.analytics.internal.modues.messaging;

public interface IMessaging {

    void pushOpened(long time, int pushId, String button);

    void pushReceive(long time, int pushId);

    void pushToken(String token, boolean enabled);
}
