/*
 * Mirrors the push calls of IMessaging and adds initialize, which takes an IMessaging instance.
 */
package com.eltenix.analytics.internal.modues.messaging;

public interface IMessagingProxy {

    void initialize(IMessaging messagingLogic);

    void pushToken(String token, boolean enabled);

    void pushOpened(long time, int pushId, String button);

    void pushReceive(long time, int pushId);
}
