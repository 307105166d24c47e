/*
 * Works in two stages: packEvents moves the events table into per-user reports, then
 * sendBufferedEvents posts the stored reports in the order the repository returns them. A report
 * is deleted only after the backend answers Success, so a failure leaves that report and every
 * later one for the next call. sendFlashEvent uses the same package building and sending, but
 * stores nothing and ignores the result.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.reports.Package
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.platform.repository.IApplicationRepository
import com.eltenix.analytics.internal.platform.repository.IDeviceRepository
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONObject

/**
 * Packs the stored events of each user into a Report (one Package with the application and SDK
 * facts), keeps it in the reports table and posts it; a report is removed only once the backend
 * accepted it. While an experiment is active its marker is put into each packed event under
 * "abTest".
 */
internal class ReportService(
    private val stateManager: IStateManager,
    private val eventsRepository: IRepository,
    private val reportsRepository: IRepository,
    private val usersRepository: IRepository,
    private val backendRepository: IBackendRepository,
    private val applicationRepository: IApplicationRepository,
    private val deviceRepository: IDeviceRepository,
    private val eventController: IEventController
) : IReportService {
    private var onReportSendAction: (() -> Unit)? = null

    override fun sendBufferedEvents() {
        // While sending is turned off, events are not packed either and stay in the events table.
        if (!eventController.isReportSendingEnable()) return
        packEvents()
        var sent = false
        @Suppress("UNCHECKED_CAST")
        for (report in (reportsRepository.getAll(Report.getColumnsTypes()) as List<Report>).toList()) {
            // The loop stops at the first report that is not accepted, so later reports are not
            // tried; they are sent again, in order, on the next call.
            if (!send(report, findUser(report.userId))) break
            reportsRepository.deleteRows(listOf(report))
            sent = true
        }
        // The listener runs once per call, and only if at least one report was delivered, even
        // when a later one failed.
        if (sent) onReportSendAction?.invoke()
    }

    override fun sendFlashEvent(event: IEncodable) {
        val user = stateManager.getActiveUser()
        // The event goes out unmarked, because the abTest marker is added only to events packed
        // from the table.
        send(Report(userId = user.idKey, packages = mutableListOf(newPackage(listOf(event.getJson())))), user)
    }

    override fun removeAllReports() = reportsRepository.deleteAll()

    override fun removeInactiveUsers(users: List<User>) {
        val ids = users.map { it.idKey }
        reportsRepository.deleteRows(
            reportsRepository.getAll(Report.getColumnsTypes()).filter { (it as Report).userId in ids }
        )
    }

    override fun setOnReportSendAction(action: () -> Unit) {
        onReportSendAction = action
    }

    /** Moves the stored events, except a frozen one, into one new stored report per user. */
    @Suppress("UNCHECKED_CAST")
    private fun packEvents() {
        // The event the controller has frozen is left out, so it stays in the events table and is
        // packed by a later call.
        val frozen = eventController.freezedEvent
        val events = (eventsRepository.getAll(EventObject.getColumnsTypes()) as List<EventObject>)
            .filter { it.idKey != frozen?.idKey }
        if (events.isEmpty()) return
        // Example: events of users 1, 1 and 2 give two reports, each with one package, holding two
        // events and one event.
        events.groupBy { it.userId }.forEach { (userId, userEvents) ->
            val report = Report(userId = userId, packages = mutableListOf(newPackage(userEvents.map { mark(it.eventJson) })))
            report.packagesJson = report.getJson()
            reportsRepository.insert(report)
        }
        // Events are deleted only after every report has been inserted.
        eventsRepository.deleteRows(events)
    }

    private fun mark(eventJson: String): String {
        // Without an active experiment the stored text is passed through as it is, with no JSON
        // parsing.
        val marker = eventController.experimentMarker ?: return eventJson
        return JSONObject(eventJson).put("abTest", marker.toJson()).toString()
    }

    private fun newPackage(events: List<String>) = Package(
        language = deviceRepository.getLanguage(),
        appVersion = applicationRepository.getVersionName(),
        appBuildVersion = applicationRepository.getVersionCode().toString(),
        sdkVersion = applicationRepository.getSdkVersionName(),
        sdkCodeVersion = applicationRepository.getSdkVersionCode(),
        bundle = applicationRepository.getPackageName(),
        engine = applicationRepository.getPlatformEngine(),
        installationSource = applicationRepository.getInstallSourceLocation(),
        platformKey = null,
        events = events
    )

    @Suppress("UNCHECKED_CAST")
    private fun findUser(idKey: Long): User? =
        (usersRepository.getAll(User.getColumnsTypes()) as List<User>).firstOrNull { it.idKey == idKey }

    /** Posts the report with the ids of the device and of its user; true when it was accepted. */
    private fun send(report: Report, user: User?): Boolean {
        // The device identifiers are copied with the report owner's ids, and a user not found in
        // the users table gives null user ids.
        val identifiers = stateManager.getIdentifiers().copy(userId = user?.userId, previousUserId = user?.previousUserId)
        report.appKey = stateManager.appKey
        report.identifiers = identifiers
        val message = BackendMessage(report.getJson(), identifiers)
        return backendRepository.sendAnalytics(stateManager.appKey, message, report.uuid) == AnalyticsReport.Success
    }
}
