/*
 * Keeps the A/B hold on reporting in memory. Each call only reads or writes a field and has no
 * other effect.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Plain state shared by AbTestLogic, EventsService and ReportService. Sending starts enabled.
 */
internal class EventController : IEventController {
    override var eventProvider: ((EventObject) -> Unit)? = null
    private var marker: ExperimentMarker? = null
    /**
     * Only one event is held at a time: freezeEvent replaces any earlier one, and
     * clearFreezedEvent sets it back to null.
     */
    private var frozen: EventObject? = null
    private var reportSending = true

    override val experimentMarker: ExperimentMarker?
        get() = marker

    override fun setExperimentMarker(marker: ExperimentMarker?) {
        this.marker = marker
    }

    override val freezedEvent: EventObject?
        get() = frozen

    override fun freezeEvent(event: EventObject) {
        frozen = event
    }

    override fun clearFreezedEvent() {
        frozen = null
    }

    /**
     * Sending is a single flag, so a stop after several starts still turns sending off.
     */
    override fun startReportSending() {
        reportSending = true
    }

    override fun stopReportSending() {
        reportSending = false
    }

    override fun isReportSendingEnable() = reportSending
}
