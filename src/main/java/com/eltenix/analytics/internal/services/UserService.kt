/*
 * Manages the users of the active project: it picks the active user, stores its level and
 * resource-aggregation flag, marks tutorial steps and deletes inactive users. Users and tutorial
 * marks are read in full from their repositories on each call and filtered by project or user row
 * id. Switching to another user, or renaming the active one, clears the backend ids in the device
 * identifiers row. Each change is reported to the optional listener set for it, after the store is
 * written.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * The users of the active project in the users table, with their tutorial marks. Open
 * progressions and the current balance marks live in memory only.
 */
internal class UserService(
    private val stateManager: IStateManager,
    private val projectRepository: IRepository,
    private val userRepository: IRepository,
    private val deviceIdentifiersRepository: IRepository,
    private val tutorialRepository: IRepository
) : IUserService {
    /**
     * Keyed by user row id (idKey), as balanceSentSessions is.
     */
    private val locations = mutableMapOf<Long, Location>()
    /** User row id -> the session in which its current balance was sent. */
    private val balanceSentSessions = mutableMapOf<Long, Long?>()
    /**
     * Only disableIdentifierRequests writes this, so once false it stays false.
     */
    private var identifierRequestsEnabled = true
    private var levelIsChanged: ((Int) -> Unit)? = null
    private var userIsChanged: ((Boolean) -> Unit)? = null
    private var usersIdsForDelete: ((List<Long>) -> Unit)? = null

    private fun activeUser() = stateManager.getActiveUser()

    /** The backend ids belong to the user they were received for, so another user asks again. */
    private fun dropBackendIds() {
        val ids = stateManager.getDeviceIdentifiers()
        // An eltenixId of 0 is what hasElteNixIds reads as no ids.
        ids.eltenixId = 0
        ids.crossPlatformEltenixId = null
        ids.eltenixIdTimestamp = null
        deviceIdentifiersRepository.updateRow(ids)
    }

    private fun tutorialMarks(user: User) =
        (tutorialRepository.getAll(TutorialMark.getColumnsTypes()) as List<TutorialMark>).filter { it.userId == user.idKey }

    override fun activateLocation(location: Location) {
        locations[activeUser().idKey] = location
    }

    override fun activateUser(userId: String) {
        val project = stateManager.getActiveProject()
        val users = getAllUsers()
        // An empty userId picks the project's default user, and any other picks the user with that
        // userId; the first match wins.
        var user = users.firstOrNull { if (userId.isEmpty()) it.isDefaultUser else it.userId == userId }
        // Activating the user that is already active returns at once: nothing is written, the
        // backend ids stay and no listener is told.
        if (user != null && user.idKey == project.activeUserId) return
        val isNew = user == null
        if (user == null) {
            user = if (userId.isEmpty()) {
                // A new default user takes the device identifier as its userId.
                User(projectId = project.idKey, userId = stateManager.getDeviceIdentifiers().deviceIdentifier, isDefaultUser = true)
            } else {
                User(projectId = project.idKey, userId = userId)
            }
            userRepository.insert(user)
        }
        project.activeUserId = user.idKey
        projectRepository.updateRow(project)
        dropBackendIds()
        // The listener gets true only when the user row was created just now.
        userIsChanged?.invoke(isNew)
    }

    override fun getActiveUserId(): String? = activeUser().userId

    override fun changeCurBalanceSentMark(sent: Boolean) {
        val user = activeUser()
        // Sent stores the user's current session; unsent drops the entry, so
        // isBalanceSentForActiveUser answers false until the next send.
        if (sent) balanceSentSessions[user.idKey] = user.sessionId else balanceSentSessions.remove(user.idKey)
    }

    override fun clearLocation(allUsers: Boolean) {
        if (allUsers) locations.clear() else locations.remove(activeUser().idKey)
    }

    override fun disableIdentifierRequests() {
        identifierRequestsEnabled = false
    }

    override fun getAllUsers(): List<User> {
        val projectId = stateManager.getActiveProject().idKey
        return (userRepository.getAll(User.getColumnsTypes()) as List<User>).filter { it.projectId == projectId }
    }

    override fun getInProgressData(): MutableList<String>? = getLocation()?.let { mutableListOf(it.name) }

    override fun getInactiveUsers(): List<User> {
        val activeUserId = stateManager.getActiveProject().activeUserId
        return getAllUsers().filter { it.idKey != activeUserId }
    }

    override fun getLocation(): Location? = locations[activeUser().idKey]

    override fun getUserLevel(): Int = activeUser().level

    override fun setUserLevel(level: Int) {
        val user = activeUser()
        user.level = level
        userRepository.updateRow(user)
        levelIsChanged?.invoke(level)
    }

    override fun hasElteNixIds(): Boolean = stateManager.getDeviceIdentifiers().eltenixId != 0L

    override fun isBalanceSentForActiveUser(): Boolean {
        val user = activeUser()
        // containsKey keeps a missing entry apart from one holding null: with sessionId null and
        // no entry, get alone would give null == null and answer true.
        return balanceSentSessions.containsKey(user.idKey) && balanceSentSessions[user.idKey] == user.sessionId
    }

    override fun isDefaultUser(): Boolean = activeUser().isDefaultUser

    override fun isIdentifierRequestsEnable(): Boolean = identifierRequestsEnabled

    override fun isTutorialStepMarked(step: Int): Boolean = tutorialMarks(activeUser()).any { it.step == step }

    override fun markTutorialStep(step: Int) {
        // Checking first keeps a step that is marked twice from getting a second row.
        if (!isTutorialStepMarked(step)) tutorialRepository.insert(TutorialMark(userId = activeUser().idKey, step = step))
    }

    override fun needResetElteNixIds(): Boolean = !stateManager.getDeviceIdentifiers().isValid

    override fun removeInactiveUsersData(users: List<User>) {
        val ids = users.map { it.idKey }
        // Each user's tutorial marks are deleted along with the user rows, and their location and
        // balance entries are dropped before the listener gets the row ids.
        tutorialRepository.deleteRows(users.flatMap { tutorialMarks(it) })
        userRepository.deleteRows(users)
        ids.forEach { locations.remove(it); balanceSentSessions.remove(it) }
        usersIdsForDelete?.invoke(ids)
    }

    override fun replaceUserId(fromUser: User, toUserId: String) {
        // The old userId is kept as previousUserId, and the user stops being the default one even
        // if it was.
        fromUser.previousUserId = fromUser.userId
        fromUser.userId = toUserId
        fromUser.isDefaultUser = false
        userRepository.updateRow(fromUser)
        // Only renaming the active user drops the backend ids; renaming an inactive user leaves
        // them.
        if (fromUser.idKey == stateManager.getActiveProject().activeUserId) dropBackendIds()
    }

    override fun resourceAggregation(enable: Boolean) {
        val user = activeUser()
        user.isResourceAggregationEnable = enable
        userRepository.updateRow(user)
    }

    override fun setLevelIsChanged(listener: (Int) -> Unit) {
        levelIsChanged = listener
    }

    override fun setUserIsChanged(listener: (Boolean) -> Unit) {
        userIsChanged = listener
    }

    override fun setUsersIdsForDelete(listener: (List<Long>) -> Unit) {
        usersIdsForDelete = listener
    }
}
