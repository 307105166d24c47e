/*
 * Outcome of one analytics report send: Success or Error only.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class AnalyticsReport {
    object Success: AnalyticsReport()
    object Error: AnalyticsReport()
}
