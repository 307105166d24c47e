package com.eltenix.analytics.internal.services.abtests;

import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker;

/**
 * The experiment the active user takes part in. Its marker is kept in the user's experiment
 * state (the involvement column), so it survives a restart.
 */
public interface IInvolvedExperimentsService {

    /**
     * The stored marker of the active user, or null.
     */
    ExperimentMarker tryLoadExperimentMarker();

    /**
     * Makes the marker the active experiment and stores it.
     */
    void activateExperimentMarker(ExperimentMarker marker);

    /**
     * Drops the stored marker and the active experiment.
     */
    void clearExperimentMarker();

    /**
     * Ends the active experiment in memory; the stored marker is kept.
     */
    void stopActiveExperiment();

    boolean isActiveExperimentStarted();

    boolean isMarkedExperimentFound();

    boolean isExperimentTesting(long experimentId);

    boolean isNeedCacheTestingExperiment();
}
