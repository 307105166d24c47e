package com.eltenix.analytics.internal.platform.repository.utils

import android.os.Build
import java.util.UUID

/**
 * A device id that needs no permission and no storage: a name-based UUID of the build
 * constants, so it is the same on each run on one device build.
 */
internal class ElteNixUdid {

    fun getCustomUDID(): String {
        val source = listOf(
            Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER,
            Build.MODEL, Build.PRODUCT, Build.FINGERPRINT
        ).joinToString("|")
        return UUID.nameUUIDFromBytes(source.toByteArray(Charsets.UTF_8)).toString()
    }
}
