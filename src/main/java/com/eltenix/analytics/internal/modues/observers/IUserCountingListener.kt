package com.eltenix.analytics.internal.modues.observers

/**
 * Told whether the user is counted: 1 when counting is on, 0 when it is off.
 */
interface IUserCountingListener {
    fun onChanged(value: Int)
}
