/*
 * Tests ReportService, which packs buffered events into report bodies and posts them to a backend.
 * Here a local Backend stub records each body and answers Success or Error according to its accept
 * flag. Events enter through an EventsService on the same events table. Both services share one
 * EventController, whose freeze, stop and start calls decide which events go out, and whose
 * experiment marker is stamped on the events sent.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.repository.AbTestOffer
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendUserData
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.RemoteConfigSealedClass
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.Alive
import com.eltenix.analytics.internal.domain.events.TrackingStatus
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportServiceTest {

    /** Records each posted report body and accepts it only when told to. */
    private class Backend : IBackendRepository {
        /**
         * False makes sendAnalytics return Error, which keeps the report stored for a later
         * attempt.
         */
        var accept = false
        val posted = mutableListOf<JSONObject>()

        override fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport {
            // The body is recorded before the answer is chosen, so rejected attempts appear in
            // posted as well.
            posted.add(JSONObject(message.data))
            return if (accept) AnalyticsReport.Success else AnalyticsReport.Error
        }

        /**
         * Report sending should not reach these backend calls, so any use of them fails the test.
         */
        override fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass = throw UnsupportedOperationException()
        override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer = throw UnsupportedOperationException()
        override fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData = throw UnsupportedOperationException()
        override fun requestConfig(appId: String, message: BackendMessage): BackendConfig = throw UnsupportedOperationException()
        override fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse = throw UnsupportedOperationException()
    }

    private val fixture = ServicesFixture()
    private val app = RuntimeEnvironment.getApplication()
    private val platform = RepositoryDI(app)
    private val backend = Backend()
    private val controller = EventController()
    private val events = EventsService(fixture.stateManager, fixture.repository("events"), controller)
    private val reports = ReportService(
        fixture.stateManager, fixture.repository("events"), fixture.repository("reports"), fixture.repository("users"),
        backend, platform.applicationRepository, platform.deviceRepository, controller
    )

    init {
        // Robolectric knows no installer of the test app until it is told one.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    }

    /**
     * Takes the events array of the first package; each report in these tests is expected to hold
     * one package.
     */
    private fun events(report: JSONObject) = report.getJSONArray("packages").getJSONObject(0).getJSONArray("events")

    /**
     * Lists the event codes of a report body in their order.
     */
    private fun codes(report: JSONObject) = events(report).let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("code") } }

    @Test
    fun aFailedReportIsKeptAndSentAgainOnceTheBackendAnswers() {
        // A send action is expected only after an accepted report, not after a rejected one.
        var sendActions = 0
        reports.setOnReportSendAction { sendActions++ }
        events.addEvent(TrackingStatus(true))
        reports.sendBufferedEvents()
        // The first report was rejected, so no send action has happened yet.
        assertEquals(0, sendActions)

        backend.accept = true
        events.addEvent(Alive(5))
        // The second call must leave nothing to post, so posted ends with the rejected ts, the
        // kept ts and the new al.
        reports.sendBufferedEvents()
        reports.sendBufferedEvents()
        // The kept report goes first; once both are accepted nothing is left to send.
        assertEquals(listOf(listOf("ts"), listOf("ts"), listOf("al")), backend.posted.map { codes(it) })
        // One send action, although two bodies were accepted.
        assertEquals(1, sendActions)
    }

    @Test
    fun aFrozenEventWaitsAndSentEventsCarryTheExperimentMarker() {
        backend.accept = true
        events.addEvent(TrackingStatus(true))
        // Freezes the ts event, the only row stored at that point, so the next send leaves it out.
        controller.freezeEvent(fixture.repository("events").getAll(EventObject.getColumnsTypes()).first() as EventObject)
        events.addEvent(Alive(5))
        reports.sendBufferedEvents()
        // With sending stopped, the second call posts nothing, so only the al report is recorded.
        controller.stopReportSending()
        reports.sendBufferedEvents()
        assertEquals(listOf(listOf("al")), backend.posted.map { codes(it) })

        // The marker is set before the frozen event is released, and it is expected on that event
        // when the event is finally sent.
        controller.setExperimentMarker(ExperimentMarker(7, "A"))
        controller.clearFreezedEvent()
        controller.startReportSending()
        reports.sendBufferedEvents()
        // posted[1] is the body that carries the released ts event; its abTest object holds the
        // marker's id and group.
        val marker = events(backend.posted[1]).getJSONObject(0).getJSONObject("abTest")
        assertEquals(listOf("ts"), codes(backend.posted[1]))
        assertEquals(7L to "A", marker.getLong("id") to marker.getString("group"))
    }
}
