package com.eltenix.analytics.internal.services;

import androidx.annotation.Nullable;

import com.eltenix.analytics.internal.domain.User;
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The users of the active project: which one is active, its level, open progression, tutorial
 * steps and marks, and whether its backend ids are to be requested.
 */
public interface IUserService {

    /**
     * Opens a progression for the active user, replacing one still open.
     */
    void activateLocation(Location location);

    /**
     * Makes the user with this id active, creating it when it does not exist; an empty id
     * activates the default user. Tells the user-changed listener whether the user is new.
     */
    void activateUser(String userId);

    @Nullable
    String getActiveUserId();

    void changeCurBalanceSentMark(boolean sent);

    /**
     * Closes the open progression of the active user, or of every user when allUsers is true.
     */
    void clearLocation(boolean allUsers);

    /**
     * Turns off the identification requests of the analytics module (the A/B module asks for the
     * backend ids itself).
     */
    void disableIdentifierRequests();

    List<User> getAllUsers();

    /**
     * The names of the active user's open progressions, or null when there is none.
     */
    @Nullable
    List<String> getInProgressData();

    /**
     * Every user of the project but the active one.
     */
    List<User> getInactiveUsers();

    @Nullable
    Location getLocation();

    int getUserLevel();

    /**
     * Stores the active user's level and tells the level listener.
     */
    void setUserLevel(int level);

    boolean hasElteNixIds();

    boolean isBalanceSentForActiveUser();

    boolean isDefaultUser();

    boolean isIdentifierRequestsEnable();

    boolean isTutorialStepMarked(int step);

    void markTutorialStep(int step);

    /**
     * True when the stored backend ids were invalidated and must be requested again.
     */
    boolean needResetElteNixIds();

    /**
     * Deletes the users and their tutorial marks, and hands their row ids to the listener of
     * setUsersIdsForDelete.
     */
    void removeInactiveUsersData(List<User> users);

    /**
     * Renames the user; the old id is kept as its previous id for the backend.
     */
    void replaceUserId(User fromUser, String toUserId);

    /**
     * Whether the level resources of the active user are gathered for the next level up.
     */
    void resourceAggregation(boolean enable);

    void setLevelIsChanged(Function1<? super Integer, Unit> listener);

    void setUserIsChanged(Function1<? super Boolean, Unit> listener);

    void setUsersIdsForDelete(Function1<? super List<Long>, Unit> listener);
}
