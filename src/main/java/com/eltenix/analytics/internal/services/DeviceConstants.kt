package com.eltenix.analytics.internal.services

/**
 * The device facts sent in DeviceInfo and used by A/B audiences.
 */
internal data class DeviceConstants(
    val deviceVersionKey: String,
    val osKey: String,
    val manufacturer: String,
    val model: String,
    val timezoneOffset: Int,
    val isRooted: Boolean,
    val userAgent: String,
    val deviceType: Int,
    val androidId: String,
    val odin: String,
    val language: String
)

/**
 * The screen: density in dpi, "WIDTHxHEIGHT" with the larger side first, diagonal in inches.
 */
internal data class DeviceResolution(
    val screenDPI: Int,
    val screenResolution: String,
    val screenInches: Double
)
