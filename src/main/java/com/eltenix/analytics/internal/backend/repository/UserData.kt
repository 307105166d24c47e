package com.eltenix.analytics.internal.backend.repository

/**
 * What the backend knows of the user, for audience conditions. created is in milliseconds;
 * fields the backend did not send are null.
 */
data class UserData(
    var created: Long? = null,
    var isNewUser: Boolean? = null,
    var firstVersion: String? = null,
    var payingCapacity: Long? = null,
    var paymentsCount: Long? = null,
    var paymentsSum: Double? = null,
    var sbsPaymentsCount: Long? = null,
    var sbsPaymentsSum: Double? = null,
    var sbsStatus: Long? = null,
    var channel: Long? = null,
    var campaign: Long? = null
)
