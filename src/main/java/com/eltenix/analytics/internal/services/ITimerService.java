package com.eltenix.analytics.internal.services;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The alive, request, currency accrual and activity timers, ticking with the periods of the SDK
 * config.
 */
public interface ITimerService {

    void startTimers();

    void stopTimers();

    /**
     * Restarts the running timers with the current config periods.
     */
    void resetTimers();

    void resetRequestTimer();

    void resetAliveTimer();

    void setOnAliveTimerTick(Function0<Unit> action);

    void setOnRequestTimerTick(Function0<Unit> action);

    void setOnCurrencyAccrualTimerTick(Function0<Unit> action);

    void setOnActivityTimerTick(Function0<Unit> action);
}
