/*
 * Mutable process-wide values: an SDK version string and two waiting durations.
 */
package com.eltenix.analytics.internal.modues.analytics

class SdkConstraints {
    companion object {
        var sdkVersion = "2.6.0"

        var abGroupWaiting = 10.0
        var abConfigWaiting = 0.0
    }
}
