package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

/**
 * The active project (the row of the app key) and its active user, as stored in the database.
 */
internal interface IStateManager {
    /** The app key the SDK was started with, sent as the appId of every backend request. */
    val appKey: String

    fun getActiveProject(): Project

    fun getActiveUser(): User

    fun getAppData(): AppData

    /** The device identifiers row of the active project (device id, uuid, backend ids). */
    fun getDeviceIdentifiers(): DeviceIdentifiers

    /** The ids sent with every backend request: device, active user and valid backend ids. */
    fun getIdentifiers(): Identifiers
}
