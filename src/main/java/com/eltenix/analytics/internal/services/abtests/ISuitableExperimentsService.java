package com.eltenix.analytics.internal.services.abtests;

import com.eltenix.analytics.internal.backend.repository.UserData;
import com.eltenix.analytics.internal.domain.EventObject;
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData;
import com.eltenix.analytics.internal.domain.events.people.People;

import java.util.List;

/**
 * Finds the stored experiments whose conditions the active user meets.
 */
public interface ISuitableExperimentsService {

    /**
     * Ids of the experiments all of whose conditions hold once this event (or none) is counted.
     */
    List<Long> searchSuitableExperiments(EventObject event);

    /**
     * The experiments waiting for an offer; setting null empties the list.
     */
    List<Long> getSuitableExperiments();

    void setSuitableExperiments(List<Long> experiments);

    /**
     * These experiments are not offered again until clearTemporaryProcessedExperiments.
     */
    void markAsProcessed(List<Long> experiments);

    void clearTemporaryProcessedExperiments();

    /**
     * Audience conditions are checked again on the next search.
     */
    void removeAudienceCheckMarks();

    void updateActiveAudienceState(AudienceLocalData localData, People people, UserData userData);

    void resetAudienceState();

    Integer getAudienceStateLevel();

    /**
     * True when a stored experiment can still be offered to the active user.
     */
    boolean hasLocalExperiments();
}
