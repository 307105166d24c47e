/*
 * Runs four repeating timers on one scheduler thread, each calling whatever tick action is
 * registered for it. startTimers schedules every timer not yet running, reading its period from
 * the active config at that moment, and stopTimers cancels them all. A reset cancels a running
 * timer and schedules it anew, so a changed config period takes effect and the next tick comes a
 * full period later.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.managers.IStateManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Repeating timers on one daemon thread. Periods come from the SDK config of the active project
 * when a timer starts: the alive and activity timers tick every aliveTimeout seconds, the request
 * and currency accrual timers every timeForRequest seconds. Resets restart only running timers.
 */
internal class TimerService(private val stateManager: IStateManager) : ITimerService {
    private enum class Timer { Alive, Request, CurrencyAccrual, Activity }

    /**
     * A daemon thread does not keep the JVM alive, and with one thread two ticks never run at the
     * same time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "eltenix-timers").apply { isDaemon = true }
    }
    private val running = mutableMapOf<Timer, ScheduledFuture<*>>()
    /**
     * Read on every tick, so an action set after start is used from the next tick, and a timer
     * with no action ticks with no effect.
     */
    private val ticks = mutableMapOf<Timer, () -> Unit>()

    @Synchronized
    override fun startTimers() = Timer.values().forEach { start(it) }

    @Synchronized
    override fun stopTimers() {
        running.values.forEach { it.cancel(false) }
        running.clear()
    }

    @Synchronized
    override fun resetTimers() = running.keys.toList().forEach { restart(it) }

    @Synchronized
    override fun resetRequestTimer() = restart(Timer.Request)

    @Synchronized
    override fun resetAliveTimer() = restart(Timer.Alive)

    override fun setOnAliveTimerTick(action: () -> Unit) = ticks.set(Timer.Alive, action)

    override fun setOnRequestTimerTick(action: () -> Unit) = ticks.set(Timer.Request, action)

    override fun setOnCurrencyAccrualTimerTick(action: () -> Unit) = ticks.set(Timer.CurrencyAccrual, action)

    override fun setOnActivityTimerTick(action: () -> Unit) = ticks.set(Timer.Activity, action)

    private fun start(timer: Timer) {
        if (timer in running) return
        val config = stateManager.activeConfig()
        val period = when (timer) {
            Timer.Alive, Timer.Activity -> config.aliveTimeout
            Timer.Request, Timer.CurrencyAccrual -> config.timeForRequest
        }.coerceAtLeast(1)
        // The initial delay equals the period, so the first tick comes one period after the timer
        // starts.
        running[timer] = executor.scheduleAtFixedRate({ ticks[timer]?.invoke() }, period, period, TimeUnit.SECONDS)
    }

    private fun restart(timer: Timer) {
        // For a timer that isn't running, remove returns null and the elvis returns, so a reset
        // never starts a stopped timer.
        running.remove(timer)?.cancel(false) ?: return
        start(timer)
    }
}
