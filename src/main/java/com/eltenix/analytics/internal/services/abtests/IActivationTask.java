package com.eltenix.analytics.internal.services.abtests;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The window in which an offer for the found experiments may still be accepted.
 */
public interface IActivationTask {

    /**
     * Opens the window; onTimeout runs on the incoming queue when it closes unstopped.
     */
    void launchTask(Function0<Unit> onTimeout);

    void stopTask();

    /**
     * True while the window is open.
     */
    boolean isTimeoutValid();
}
