/*
 * Clears the user through the tracker's api, logging an error instead when none is set.
 */
package com.eltenix.analytics.internal.modues.people

class ClearUserAction(private val tracker: PeopleTracker) : () -> Unit {

    override fun invoke() {
        if (PeopleTracker.checkInitialized(tracker, "clearUser")) {
            tracker.api?.clearUser()
        }
    }
}
