package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * What the A/B module holds over the event flow: each stored event is handed to eventProvider,
 * the experiment marker is put into the events of each report, and report sending can be paused
 * (with the event that hit an experiment held back) while an offer is pending.
 */
internal interface IEventController {
    /** Called with each newly stored event; null while no experiment search runs. */
    var eventProvider: ((EventObject) -> Unit)?

    /** The marker of the active experiment, or null when none is active. */
    val experimentMarker: ExperimentMarker?

    fun setExperimentMarker(marker: ExperimentMarker?)

    /** The event held out of reports, or null. */
    val freezedEvent: EventObject?

    fun freezeEvent(event: EventObject)

    fun clearFreezedEvent()

    fun startReportSending()

    fun stopReportSending()

    fun isReportSendingEnable(): Boolean
}
