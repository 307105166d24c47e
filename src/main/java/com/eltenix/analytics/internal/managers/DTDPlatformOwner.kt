package com.eltenix.analytics.internal.managers

/**
 * Whose services the device carries; it decides where the advertising id comes from and
 * whether the Android id is sent.
 */
internal enum class DTDPlatformOwner {
    Google,
    Huawei,
    Other;

    companion object {
        /**
         * Huawei and Honor devices use Huawei services, Amazon devices neither; the rest Google.
         */
        fun of(manufacturer: String): DTDPlatformOwner = when (manufacturer.lowercase()) {
            "huawei", "honor" -> Huawei
            "amazon" -> Other
            else -> Google
        }
    }
}
