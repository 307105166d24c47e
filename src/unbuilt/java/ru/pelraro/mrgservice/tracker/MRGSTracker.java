/*
 * Static, non-instantiable entry point that passes each event or user profile, unchanged, to the
 * object returned by b.h().
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;

public final class MRGSTracker {
    private MRGSTracker() {
        // No instances
    }

    public static void trackEvent(@NonNull MRGSTrackerEvent event) {
        b.h().k(event);
    }

    public static void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        b.h().l(profile);
    }
}
