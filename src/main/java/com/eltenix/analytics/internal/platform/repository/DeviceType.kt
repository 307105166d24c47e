package com.eltenix.analytics.internal.platform.repository

/**
 * The kind of device, sent as its code in the device info event.
 */
internal enum class DeviceType(private val type: Int) {
    UNKNOWN(0),
    PHONE(1),
    TABLET(2),
    TV(3),
    WATCH(4),
    SIMULATOR(5);

    fun getType(): Int = type
}
