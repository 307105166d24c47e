package com.eltenix.analytics.internal.services;

import androidx.annotation.Nullable;

/**
 * The session of the active user. A session stays valid while the application is in the
 * foreground and for the session timeout of the SDK config after it went to the background.
 */
public interface IActivityService {

    /**
     * The session id (its start time in ms) while the session is valid, null otherwise.
     */
    @Nullable
    Long getSessionId();

    /**
     * True between startActivity and stopActivity.
     */
    boolean isActive();

    boolean isValidSession();

    /**
     * Brings the user to the foreground; returns true when a new session was started and false
     * when the previous one is still valid and goes on (or the activity already runs).
     */
    boolean startActivity();

    /**
     * Sends the user to the background; returns the length in seconds of the foreground period
     * that ends, or null when the activity did not run.
     */
    @Nullable
    Long stopActivity();

    /**
     * Stores now as the user's last background time, so a session ended by a killed process
     * expires from about that time.
     */
    void updateLastBackgroundTime();
}
