package com.eltenix.analytics.internal.modues.analytics

class SdkConstraints {
    companion object {
        var sdkVersion = "2.6.0"

        /**
         * Multiplying by 1.0 makes these Double rather than Int.
         */
        var abGroupWaiting = 10 * 1.0
        var abConfigWaiting = 0 * 1.0
    }
}
